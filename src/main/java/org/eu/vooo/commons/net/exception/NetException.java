/*
 * Unchecked exception holding only a message, so callers need not declare it.
 */
package org.eu.vooo.commons.net.exception;

/**
 * 获取数据异常，由 supplier 包的供应者在请求或解析失败时抛出
 */
public class NetException extends RuntimeException {

    public NetException(String message) {
        super(message);
    }
}
