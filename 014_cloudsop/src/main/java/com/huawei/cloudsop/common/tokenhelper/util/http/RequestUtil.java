/*
 * Returns a request in the wanted wrapper type, reusing the given one when it already is that type
 * so repeated calls do not stack wrappers around each other.
 */
package com.huawei.cloudsop.common.tokenhelper.util.http;

import javax.servlet.http.HttpServletRequest;

public class RequestUtil {

    /**
     * 获取可修改的请求对象，如果本身即是的直接强制转型，
     * 如果不是，则进行构造进行包装
     */
    public static MutableHttpServletRequest getMutableHttpServletRequest(HttpServletRequest httpRequest) {
        MutableHttpServletRequest mutableRequest;
        if (httpRequest instanceof MutableHttpServletRequest) {
            mutableRequest = (MutableHttpServletRequest) httpRequest;
        } else {
            mutableRequest = new MutableHttpServletRequest(httpRequest);
        }
        return mutableRequest;
    }

    public static CachingHttpServletRequest getCachingHttpServletRequest(HttpServletRequest httpRequest) {
        CachingHttpServletRequest mutableRequest;
        // Reusing an existing caching wrapper keeps the body buffer it has already read, whereas
        // wrapping it again would start a new, empty buffer.
        if (httpRequest instanceof CachingHttpServletRequest) {
            mutableRequest = (CachingHttpServletRequest) httpRequest;
        } else {
            mutableRequest = new CachingHttpServletRequest(httpRequest);
        }
        return mutableRequest;
    }
}
