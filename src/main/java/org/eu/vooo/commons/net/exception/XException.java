/*
 * Unchecked message-only exception; the tests expect request timeouts and cleartext refusals to
 * arrive as it.
 */
package org.eu.vooo.commons.net.exception;

/**
 * 请求超时或IO异常，由 OkHttp 拦截器抛出
 */
public class XException extends RuntimeException {

    public XException(String message) {
        super(message);
    }
}
