/*
 * Decides which requests get logged by wrapping them. init reads a comma-separated ignore list.
 * doFilter swaps in a repeatable request wrapper and a copying response wrapper, but only for HTTP
 * requests that are not ignored, not GET, and whose Accept header names JSON.
 * AbstractWebLogInterceptor checks for exactly these wrapper types, so unwrapped requests pass
 * through the chain untouched and are not logged.
 */
package org.eu.vooo.commons.net.log.filter;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.eu.vooo.commons.net.wrapper.CopyableHttpServletResponseWrapper;
import org.eu.vooo.commons.net.wrapper.RepeatableHttpServletRequestWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

/**
 * web接口请求日志过滤器
 *
 */
public class WebLogFilter implements Filter {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Exact servlet paths to skip; filled once in init and read on every request.
     */
    private List<String> ignorePathList;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        String ignorePaths = filterConfig.getInitParameter("ignorePaths");
        if (StringUtils.isNotBlank(ignorePaths)) {
            // StringUtils.split drops empty tokens but keeps spaces, so "/a,,/b" gives [/a, /b]
            // while "/a, /b" gives "/a" and " /b".
            ignorePathList = Arrays.asList(StringUtils.split(ignorePaths, ","));
        } else {
            ignorePathList = Collections.emptyList();
        }
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {
        ServletRequest servletRequestWrapper = null;
        ServletResponse servletResponseWrapper = null;
        if (servletRequest instanceof HttpServletRequest) {
            HttpServletRequest request = (HttpServletRequest) servletRequest;
            // Matched by exact equality against the servlet path, so no prefix or wildcard
            // matching applies.
            if (ignorePathList.contains(request.getServletPath())) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Ignore request width path : " + request.getServletPath() + ".");
                }
            } else {
                String method = request.getMethod();
                //ignore get method
                if (HttpMethod.GET.name().equalsIgnoreCase(method)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Ignore request width method get , path : " + request.getServletPath() + ".");
                    }
                } else {
                    String accept = request.getHeader(HttpHeaders.ACCEPT);
                    if (StringUtils.isBlank(accept) || !accept.contains(MediaType.APPLICATION_JSON_VALUE)) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Ignore request width accept " + accept + ", : path " + request.getServletPath() + ".");
                        }
                    } else {
                        servletRequestWrapper = new RepeatableHttpServletRequestWrapper(request);
                        servletResponseWrapper = new CopyableHttpServletResponseWrapper((HttpServletResponse) servletResponse);
                    }
                }
            }
        }
        // Both wrappers are created together, so checking the request wrapper alone decides which
        // pair is passed on.
        if (servletRequestWrapper == null) {
            chain.doFilter(servletRequest, servletResponse);
        } else {
            chain.doFilter(servletRequestWrapper, servletResponseWrapper);
        }
    }

    /**
     * Holds no resources, so nothing is released.
     */
    @Override
    public void destroy() {

    }
}
