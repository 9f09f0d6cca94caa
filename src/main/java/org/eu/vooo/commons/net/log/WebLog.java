/*
 * Mutable record of one web request and its response, filled in two stages by
 * AbstractWebLogInterceptor and then passed to afterLoggableCompletion. toString prints every
 * field for debug logging.
 */
package org.eu.vooo.commons.net.log;

/**
 * Web接口请求日志对象
 *
 */
public class WebLog {

    /**
     * Epoch milliseconds from System.currentTimeMillis at preHandle. Subtract it from repTime for
     * the handling time; for example, 1500 and 1730 give 230 ms.
     */
    private long reqTime; //请求时间

    private String clientIp; // 请求客户端IP地址

    private String userAgent; // 请求客户端信息

    private String url; // 访问URL地址

    private String queryString; //请求参数

    private String method; //请求方法 get ,post, etc

    /**
     * Body text read from the repeatable request wrapper; GET requests are never recorded, so it
     * always comes from another method.
     */
    private String reqBody; // 请求内容

    /**
     * Epoch milliseconds set in afterCompletion; it stays 0 if the record never reaches that
     * stage.
     */
    private long repTime; // 响应时间

    private String repBody; // 响应内容

    /**
     * SUCCESS only for a 2xx status with no exception; null until afterCompletion sets it.
     */
    private RepStatus status; // 响应状态

    /**
     * Holds either the exception message or, for a non-2xx status, the status code as text; null
     * on success.
     */
    private String exception; //异常信息

    /**
     * Includes both bodies, so the output grows with the request and response payloads.
     */
    @Override
    public String toString() {
        return "WebLog(" +
                "reqTime=" + getReqTime() +
                ", clientIp=" + getClientIp() +
                ", userAgent=" + getUserAgent() +
                ", url=" + getUrl() +
                ", queryString=" + getQueryString() +
                ", method=" + getMethod() +
                ", reqBody=" + getReqBody() +
                ", repTime=" + getRepTime() +
                ", repBody=" + getRepBody() +
                ", status=" + getStatus() +
                ", exception=" + getException() +
                ')';
    }

    public long getReqTime() {
        return reqTime;
    }

    public String getClientIp() {
        return clientIp;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getUrl() {
        return url;
    }

    public String getQueryString() {
        return queryString;
    }

    public String getMethod() {
        return method;
    }

    public String getReqBody() {
        return reqBody;
    }

    public long getRepTime() {
        return repTime;
    }

    public String getRepBody() {
        return repBody;
    }

    public RepStatus getStatus() {
        return status;
    }

    public String getException() {
        return exception;
    }

    public void setReqTime(long reqTime) {
        this.reqTime = reqTime;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setReqBody(String reqBody) {
        this.reqBody = reqBody;
    }

    public void setRepTime(long repTime) {
        this.repTime = repTime;
    }

    public void setRepBody(String repBody) {
        this.repBody = repBody;
    }

    public void setStatus(RepStatus status) {
        this.status = status;
    }

    public void setException(String exception) {
        this.exception = exception;
    }
}
