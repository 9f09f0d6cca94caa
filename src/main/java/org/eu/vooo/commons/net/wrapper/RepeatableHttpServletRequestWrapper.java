/*
 * Buffers the entire request body in memory once, at construction, so it can be read any number of
 * times. Each getInputStream call builds a fresh stream over the same array, getReader decodes
 * such a stream, and getRequestBody decodes the array directly, all with the encoding chosen by
 * getCharset.
 */
package org.eu.vooo.commons.net.wrapper;

import com.google.common.io.ByteStreams;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * 可重复读取请求内容的请求包装类
 */
public class RepeatableHttpServletRequestWrapper extends HttpServletRequestWrapper {

    /**
     * Body read once from the wrapped request when this wrapper is created.
     */
    private final byte[] body;

    public RepeatableHttpServletRequestWrapper(HttpServletRequest request) throws IOException {
        super(request);
        // Drains the wrapped request's stream here, so every later read must go through this
        // wrapper; a read failure makes construction throw IOException.
        this.body = ByteStreams.toByteArray(request.getInputStream());
    }

    @Override
    public ServletInputStream getInputStream() {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(body);
        return new ServletInputStream() {
            @Override
            public int read() {
                return byteArrayInputStream.read();
            }

            @Override
            public boolean isFinished() {
                // An empty body counts as finished before any read.
                return byteArrayInputStream.available() == 0;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
                // Only blocking reads are offered; registering a listener fails.
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public BufferedReader getReader() {
        return new BufferedReader(new InputStreamReader(getInputStream(), getCharset()));
    }

    public String getRequestBody() {
        return new String(body, getCharset());
    }

    /**
     * The request's encoding, or UTF-8 when none is set.
     */
    private Charset getCharset() {
        String encoding = getCharacterEncoding();
        return encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
    }
}
