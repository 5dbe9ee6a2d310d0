/*
 * Static helpers for servlet requests and responses. Cache headers either allow private caching
 * for a number of seconds or forbid it, and ETag helpers set the tag or answer 304 from
 * If-None-Match. The remaining helpers normalise a Content-Type and gather prefixed request
 * parameters into a sorted map. No state is shared; each method works only on its arguments.
 */
package com.huawei.bsp.roa.util;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * ROA使用的Http缓存头、ETag及请求参数工具
 *
 */
public final class ServletUtils {

    private static final long ONE_SECOND_MS = 1000L;

    private ServletUtils() {
    }

    /**
     * ETag的后缀，拼接在缓存标识与平台版本之后；当前无额外区分，为空串
     *
     * @return ETag后缀
     */
    public static String getEtagSuffix() {
        return "";
    }

    /**
     * 设置客户端缓存过期时间
     *
     * @param response http响应
     * @param expiresSeconds 过期秒数
     */
    public static void setExpiresHeader(HttpServletResponse response, long expiresSeconds) {
        // Expires is absolute and max-age relative, both for the same span; for example 60 seconds
        // gives now plus 60000 ms and max-age=60.
        response.setDateHeader("Expires", System.currentTimeMillis() + expiresSeconds * ONE_SECOND_MS);
        response.setHeader("Cache-Control", "private, max-age=" + expiresSeconds);
    }

    /**
     * 设置禁止客户端缓存
     *
     * @param response http响应
     */
    public static void setDisableCacheHeader(HttpServletResponse response) {
        response.setDateHeader("Expires", 1L);
        response.addHeader("Pragma", "no-cache");
        response.setHeader("Cache-Control", "no-cache, no-store, max-age=0");
    }

    /**
     * 设置ETag
     *
     * @param response http响应
     * @param etag ETag
     */
    public static void setEtag(HttpServletResponse response, String etag) {
        response.setHeader("ETag", etag);
    }

    /**
     * 根据If-None-Match判断请求的内容是否已在客户端缓存；已缓存时返回304
     *
     * @param request http请求
     * @param response http响应
     * @param etag 当前内容的ETag
     * @return 需要继续处理请求时返回true，已返回304时为false
     */
    public static boolean checkIfNoneMatchEtag(HttpServletRequest request, HttpServletResponse response,
        String etag) {
        String headerValue = request.getHeader("If-None-Match");
        if (headerValue == null) {
            return true;
        }
        // A bare * after trimming matches any ETag and skips the loop; otherwise each
        // comma-separated token is trimmed and compared exactly, so header "a", "b" with etag "b"
        // matches on the second token.
        boolean matched = "*".equals(headerValue.trim());
        StringTokenizer tokens = new StringTokenizer(headerValue, ",");
        while (!matched && tokens.hasMoreTokens()) {
            matched = tokens.nextToken().trim().equals(etag);
        }
        if (matched) {
            // The 304 repeats the ETag, and false tells the caller to stop and write no body.
            response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            response.setHeader("ETag", etag);
            return false;
        }
        return true;
    }

    /**
     * 去掉Content-Type的参数部分（如;charset=UTF-8），并转为小写
     *
     * @param contentType Content-Type
     * @return 媒体类型，入参为null时返回null
     */
    public static String formatContentType(String contentType) {
        if (contentType == null) {
            return null;
        }
        int index = contentType.indexOf(';');
        // Example: "Application/JSON; charset=UTF-8" gives "application/json"; without a ';' the
        // whole value is trimmed and lower-cased, and Locale.ENGLISH keeps that independent of the
        // default locale.
        String type = index >= 0 ? contentType.substring(0, index) : contentType;
        return type.trim().toLowerCase(Locale.ENGLISH);
    }

    /**
     * 取得名字以prefix开头的请求参数，返回的参数名去掉prefix；多值参数为String[]，单值为String
     *
     * @param request 请求
     * @param prefix 参数名前缀，为null或空时取全部参数
     * @return 参数名与值
     */
    public static Map<String, Object> getParametersStartingWith(ServletRequest request, String prefix) {
        // A null prefix behaves like an empty one, which keeps every parameter under its full
        // name.
        String pre = prefix == null ? "" : prefix;
        // TreeMap makes the returned names come out sorted.
        Map<String, Object> params = new TreeMap<>();
        Enumeration<String> paramNames = request.getParameterNames();
        // A null enumeration yields an empty map instead of an error.
        while (paramNames != null && paramNames.hasMoreElements()) {
            String paramName = paramNames.nextElement();
            if (!pre.isEmpty() && !paramName.startsWith(pre)) {
                continue;
            }
            // Example: prefix "filter_" and parameter "filter_name" store the key "name".
            String unprefixed = paramName.substring(pre.length());
            String[] values = request.getParameterValues(paramName);
            // Parameters with no values are left out rather than stored as null.
            if (values == null || values.length == 0) {
                continue;
            }
            // One value is stored as a String and several as the whole String[], so callers must
            // check the type they get.
            params.put(unprefixed, values.length > 1 ? values : values[0]);
        }
        return params;
    }
}
