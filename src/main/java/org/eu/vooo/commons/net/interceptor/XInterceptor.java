/*
 * Passes each OkHttp request through unchanged and turns checked IO failures into the unchecked
 * XException. It logs the URL first, so timeouts and other IO errors get distinct messages.
 */
package org.eu.vooo.commons.net.interceptor;

import java.io.IOException;
import java.net.SocketTimeoutException;

import okhttp3.Interceptor;
import okhttp3.Response;

import org.eu.vooo.commons.net.exception.XException;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps okhttp request timeouts and IO errors in XException
 */
public class XInterceptor implements Interceptor {
    private final Logger logger = LoggerFactory.getLogger(XInterceptor.class);

    @NotNull
    @Override
    public Response intercept(@NotNull Chain chain) {
        return proceed(chain);
    }

    private Response proceed(Chain chain) {
        try {
            return chain.proceed(chain.request());
        } catch (SocketTimeoutException e) {
            logger.warn("请求超时 -> {} : {}", chain.request().url().url().toString(), e);
            throw new XException("请求超时 -> " + chain.request().url().url().toString() + " : " + e);
        } catch (IOException e) {
            logger.warn("请求异常 -> {} : {}", chain.request().url().url().toString(), e);
            throw new XException("请求异常-> " + chain.request().url().url().toString() + " : " + e);
        }

    }
}
