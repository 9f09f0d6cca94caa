/*
 * Adds headers to each outgoing OkHttp request. Subclasses supply the list through getHeaders,
 * which is called once per request. proceed copies the request with those headers set, then passes
 * it down the chain. IO failures are logged and rethrown as the unchecked XException.
 */
package org.eu.vooo.commons.net.interceptor;

import java.io.IOException;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.collections4.CollectionUtils;
import org.eu.vooo.commons.net.exception.XException;
import org.eu.vooo.commons.net.header.IHeader;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 为请求设置Headers的拦截器
 */
public abstract class AbstractHeaderInterceptor implements Interceptor, XIInterceptor {
    private final Logger logger = LoggerFactory.getLogger(AbstractHeaderInterceptor.class);

    @NotNull
    @Override
    public Response intercept(@NotNull Chain chain) {
        return proceed(chain);
    }

    private Response proceed(Chain chain) {
        List<IHeader> headers = getHeaders();
        Request chainRequest = chain.request();
        Request.Builder requestBuilder = chainRequest.newBuilder();
        // A null or empty list leaves the request unchanged. Removing before adding makes each
        // entry replace any header of that name; with two entries named X-A valued 1 then 2, only
        // X-A: 2 is sent.
        if (CollectionUtils.isNotEmpty(headers)) {
            for (IHeader header : headers) {
                requestBuilder.removeHeader(header.getName());
                requestBuilder.addHeader(header.getName(), header.getValue());
            }
        }
        try {
            return chain.proceed(requestBuilder.build());
        } catch (IOException e) {
            logger.warn("请求异常 -> {} : {}", chain.request().url().url().toString(), e);
            throw new XException("请求异常-> " + chain.request().url().url().toString() + " : " + e);
        }

    }

    /**
     * 获取请求Headers
     *
     * @return headers
     */
    protected abstract List<IHeader> getHeaders();
}
