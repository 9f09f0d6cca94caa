/*
 * Picks the client address of a servlet request, preferring the forwarding header over the socket
 * peer.
 */
package org.eu.vooo.commons.net.util;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * IP工具类
 */
public class IpUtils {

    private static final String X_FORWARDED_FOR = "X-Forwarded-For";

    /**
     * 获取客户端IP：经代理时取 X-Forwarded-For 的第一个地址，否则取 remoteAddr
     */
    public static String getClientIp(HttpServletRequest request) {
        String forwardedFor = request.getHeader(X_FORWARDED_FOR);
        if (StringUtils.isNotBlank(forwardedFor)) {
            return StringUtils.trim(StringUtils.split(forwardedFor, ",")[0]);
        }
        return request.getRemoteAddr();
    }
}
