package org.eu.vooo.commons.net.log;

/**
 * 接口请求结果
 *
 */
public enum RepStatus {
    /**
     * Only for a 2xx status with no handler exception.
     */
    SUCCESS, //成功
    /**
     * Any other outcome. WebLog.exception then holds the message or the status code.
     */
    ERROR; //失败
}
