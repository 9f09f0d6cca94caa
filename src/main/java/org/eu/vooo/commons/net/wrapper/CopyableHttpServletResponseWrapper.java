package org.eu.vooo.commons.net.wrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * 可拷贝响应内容的响应包装类
 */
public class CopyableHttpServletResponseWrapper extends HttpServletResponseWrapper {

    /**
     * Copy of every byte written via getOutputStream; grows with the body.
     */
    private final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    private final ServletOutputStream outputStream;

    public CopyableHttpServletResponseWrapper(HttpServletResponse response) throws IOException {
        super(response);
        // Fetched eagerly, so calling getWriter on the wrapped response afterwards throws
        // IllegalStateException.
        this.outputStream = response.getOutputStream();
    }

    @Override
    public ServletOutputStream getOutputStream() {
        return new ServletOutputStream() {
            @Override
            public void write(int b) throws IOException {
                // Copy first, then the real response, one byte at a time.
                byteArrayOutputStream.write(b);
                outputStream.write(b);
            }

            @Override
            public boolean isReady() {
                return false;
            }

            @Override
            public void setWriteListener(WriteListener writeListener) {
                throw new UnsupportedOperationException();
            }
        };
    }

    public String getResponseBody() throws IOException {
        // Decoded with the JVM default charset, not the response's encoding.
        return byteArrayOutputStream.toString(Charset.defaultCharset().name());
    }
}
