package com.huawei.bsp.roa.common;

import com.huawei.bsp.roa.AtomLink;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * ROA上下文信息的容器类
 *
 */
public class HttpContext {

    private HttpServletRequest httpServletRequest;

    private HttpServletResponse httpServletResponse;

    /**
     * Separates "never set" from a status that was really set, because the status defaults to 0.
     */
    private boolean isHaveSetStatus = false;

    /**
     * Only meaningful while isHaveSetStatus is true.
     */
    private int status;

    private List<AtomLink> customAtomLinks;

    /**
     * <p>
     * Context constructor
     * </p>
     * 
     * @param httpServletRequest
     *            the http request interface
     * @param httpServletResponse
     *            the http response interface
     */
    public HttpContext(HttpServletRequest httpServletRequest,
            HttpServletResponse httpServletResponse) {
        this.httpServletRequest = httpServletRequest;
        this.httpServletResponse = httpServletResponse;
        // Starts empty, so getCustomAtomLinks never returns null.
        this.customAtomLinks = new ArrayList<AtomLink>();
    }

    /**
     * <p>
     * 获取HttpServlet请求
     * </p>
     * 
     * @return the http request interface
     */
    public HttpServletRequest getHttpServletRequest() {
        return httpServletRequest;
    }

    /**
     * <p>
     * 获取HttpServlet响应
     * </p>
     * 
     * @return the http response interface
     */
    public HttpServletResponse getHttpServletResponse() {
        return httpServletResponse;
    }

    /**
     * <p>
     * 设置Http返回状态
     * </p>
     * 
     * @param status
     *            HttpStatus
     */
    public void setResponseStatus(int status) {
        // The flag is never cleared, and a later call overwrites the earlier status.
        this.isHaveSetStatus = true;
        this.status = status;
    }

    /**
     * <p>
     * Gets set http status flg.
     * </p>
     *
     * @return the set http status flg
     */
    public boolean isHaveResponseSetStatus() {
        return this.isHaveSetStatus;
    }

    /**
     * <p>
     * 获取Http返回状态
     * </p>
     *
     * @return the response status
     */
    public int getResponseStatus() {
        return status;
    }

    /**
     * <p>
     * 设置Http返回头部
     * </p>
     * 
     * @param name
     *            header name
     * @param value
     *            header value
     */
    public void setResponseHeader(String name, String value) {
        // Writes straight to the servlet response. setHeader replaces any earlier value with the
        // same name.
        this.httpServletResponse.setHeader(name, value);
    }

    /**
     * <p>
     * 设置Http返回头int类型内容
     * </p>
     * 
     * @param name
     *            header name
     * @param value
     *            header value
     */
    public void setResponseIntHeader(String name, int value) {
        this.httpServletResponse.setIntHeader(name, value);
    }

    /**
     * <p>
     * 设置Http返回头时间类型内容
     * </p>
     * 
     * @param name
     *            header name
     * @param value
     *            header value
     */
    public void setResponseDateHeader(String name, long value) {
        this.httpServletResponse.setDateHeader(name, value);
    }

    /**
     * <p>
     * 添加Http返回头Cookie内容
     * </p>
     * 
     * @param cookie
     *            cookie
     */
    public void addResponseCookie(Cookie cookie) {
        // addCookie adds another cookie and never replaces one.
        this.httpServletResponse.addCookie(cookie);
    }

    /**
     * <p>
     * 添加自定义的连接
     * </p>
     * 
     * @param atomLink
     *            the custom atom link
     * @return always true
     */
    public boolean addCustomAtomLinks(AtomLink atomLink) {
        // Nulls and duplicates are kept as given, and the result is always true.
        this.customAtomLinks.add(atomLink);
        return true;
    }

    /**
     * <p>
     * Gets custom atom links.
     * </p>
     *
     * @return the custom atom links
     */
    public List<AtomLink> getCustomAtomLinks() {
        // Returns the live internal list, so callers' changes show up here.
        return this.customAtomLinks;
    }
}
