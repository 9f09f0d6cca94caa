/*
 * Tees every byte written through this response into both the real servlet output stream and an
 * in-memory buffer, so the body can be read back as text once it is produced. getOutputStream and
 * getWriter both feed the same two targets.
 */
package org.eu.vooo.commons.net.wrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * 可拷贝响应内容的响应包装类
 */
public class CopyableHttpServletResponseWrapper extends HttpServletResponseWrapper {

    /**
     * Grows for the whole response; getResponseBody reads it without clearing it.
     */
    private final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    private final ServletOutputStream outputStream;

    public CopyableHttpServletResponseWrapper(HttpServletResponse response) throws IOException {
        super(response);
        // Fetched eagerly, so getWriter below writes through it as well.
        this.outputStream = response.getOutputStream();
    }

    @Override
    public ServletOutputStream getOutputStream() {
        // Each call returns a fresh stream, but all of them share the one buffer and the one real
        // stream. Only single-byte write is overridden, so array writes arrive byte by byte.
        return new ServletOutputStream() {
            @Override
            public void write(int b) throws IOException {
                byteArrayOutputStream.write(b);
                outputStream.write(b);
            }

            @Override
            public boolean isReady() {
                // Reports not ready and rejects write listeners, so only blocking writes are
                // supported.
                return false;
            }

            @Override
            public void setWriteListener(WriteListener writeListener) {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Writer over getOutputStream, unbuffered, so what is written is copied at once.
     */
    @Override
    public PrintWriter getWriter() {
        return new PrintWriter(new Writer() {
            @Override
            public void write(char[] chars, int offset, int length) throws IOException {
                // Encodes with the wrapped response's character encoding, then passes the bytes
                // through the copying stream.
                getOutputStream().write(new String(chars, offset, length).getBytes(getCharacterEncoding()));
            }

            @Override
            public void flush() throws IOException {
                outputStream.flush();
            }

            @Override
            public void close() throws IOException {
                // Closing only flushes; the real output stream stays open.
                flush();
            }
        });
    }

    public String getResponseBody() throws IOException {
        // JSON responses are UTF-8.
        return byteArrayOutputStream.toString(StandardCharsets.UTF_8.name());
    }
}
