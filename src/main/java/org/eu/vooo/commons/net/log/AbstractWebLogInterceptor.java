/*
 * Records one WebLog per logged Spring MVC request. preHandle captures request data into a
 * thread-local; afterCompletion adds the response data and outcome, then clears the thread-local.
 * The finished record and a subclass-supplied session value then go to afterLoggableCompletion on
 * a pool thread. Only requests carrying the wrapper types that WebLogFilter creates are logged,
 * since both methods check for them.
 */
package org.eu.vooo.commons.net.log;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eu.vooo.commons.net.util.IpUtils;
import org.eu.vooo.commons.net.wrapper.CopyableHttpServletResponseWrapper;
import org.eu.vooo.commons.net.wrapper.RepeatableHttpServletRequestWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * 接口请求日志拦截器
 *
 */
public abstract class AbstractWebLogInterceptor<T> extends HandlerInterceptorAdapter {

    protected Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * 加载loggable信息
     */
    private ThreadLocal<WebLog> loggableThreadLocal = new ThreadLocal<>();
    /**
     * 日志自定义线程池
     */
    private ExecutorService executorService = new ThreadPoolExecutor(
            5, // 核心线程数量
            10, //最大线程数量
            60, //线程空闲时间
            TimeUnit.SECONDS, //空闲时间单位
            new ArrayBlockingQueue<>(128), //阻塞队列
            r -> new Thread(new ThreadGroup("weblog-pool-%d"), r), //线程工厂
            (r, executor) -> r.run() //调用者运行策略
    );


    @Override
    public boolean preHandle(
            HttpServletRequest request,
            HttpServletResponse response,
            Object handler) throws Exception {
        String method = request.getMethod();
        // Only non-GET requests wrapped as RepeatableHttpServletRequestWrapper are recorded, and
        // GET is matched by exact name here. Both paths return true, so logging never stops the
        // handler from running.
        if (request instanceof RepeatableHttpServletRequestWrapper && !HttpMethod.GET.name().equals(method)) {
            WebLog weblog = new WebLog();
            weblog.setReqTime(System.currentTimeMillis());
            weblog.setClientIp(IpUtils.getClientIp(request));
            weblog.setUserAgent(request.getHeader(HttpHeaders.USER_AGENT));
            weblog.setUrl(request.getRequestURI());
            weblog.setMethod(method);
            weblog.setQueryString(request.getQueryString());
            String reqBody = ((RepeatableHttpServletRequestWrapper) request).getRequestBody();
            weblog.setReqBody(reqBody);
            loggableThreadLocal.set(weblog);
            if (logger.isDebugEnabled()) {
                logger.debug("log start " + weblog);
            }
            return true;
        }


        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
        WebLog weblog = loggableThreadLocal.get();
        // A record exists only if preHandle stored one, and the response must be the copying
        // wrapper for its body to be read.
        if (null != weblog && response instanceof CopyableHttpServletResponseWrapper) {
            String repBody = ((CopyableHttpServletResponseWrapper) response).getResponseBody();
            weblog.setRepTime(System.currentTimeMillis());
            weblog.setRepBody(repBody);
            if (ex != null) {
                //接口出错
                weblog.setStatus(RepStatus.ERROR);
                weblog.setException(ex.getMessage());
            } else {
                // Without an exception, any 2xx status counts as success; for example, 404 gives
                // ERROR with exception text "404".
                int statusCode = response.getStatus();
                if (statusCode >= 200 && statusCode < 300) {
                    //接口成功
                    weblog.setStatus(RepStatus.SUCCESS);
                } else {
                    //接口失败
                    weblog.setStatus(RepStatus.ERROR);
                    weblog.setException(String.valueOf(statusCode));
                }

            }
            //清除记录日志
            loggableThreadLocal.remove();
            if (logger.isDebugEnabled()) {
                logger.debug("log end " + weblog);
            }
            // The session value is resolved here on the request thread, so the pool task receives
            // only this value and the record, not the request.
            final T attribute = getSessionAttribute(request);
            executorService.execute(() -> afterLoggableCompletion(attribute, weblog));
        }

    }

    /**
     * 获取用户登录信息
     *
     * @param request 当前请求
     * @return 用户登录信息
     */
    protected abstract T getSessionAttribute(HttpServletRequest request);

    /**
     * 保存日志
     *
     * @param sessionAttribute 用户登录信息
     * @param weblog           请求日志
     */
    protected abstract void afterLoggableCompletion(T sessionAttribute, WebLog weblog);
}
