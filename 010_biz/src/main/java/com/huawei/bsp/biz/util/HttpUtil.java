package com.huawei.bsp.biz.util;

import com.huawei.baize.web.base.ipaddress.AddressCheckUtils;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 从前台经ER转发的请求中读取客户端地址、用户、令牌与会话信息
 *
 */
public final class HttpUtil implements IHttpUtil {
    /**
     * 会话Cookie的名称
     */
    public static final String BSP_SESSION_KEY = "bspsession";

    private static final String CLIENT_ADDR_HEADER = "x-real-client-addr";

    private static final String USER_NAME_HEADER = "x-user-name";

    private static final String USER_ID_HEADER = "x-user-id";

    private static final String USER_TOKEN_HEADER = "x-user-token";

    private static final String TENANT_TOKEN_HEADER = "x-auth-token";

    private static final int UNKNOWN_USER_ID = -1;

    private HttpUtil() {
    }

    /**
     * @param ip address text
     * @return true when it is an IPv6 address (without brackets)
     */
    public static boolean isIPv6Address(String ip) {
        return ip != null && AddressCheckUtils.checkIpv6(ip);
    }

    /**
     * @param request request
     * @return client address forwarded by the ER, else the peer address
     */
    public static String getRemoteAddr(HttpServletRequest request) {
        String addr = request.getHeader(CLIENT_ADDR_HEADER);
        return addr == null || addr.isEmpty() ? request.getRemoteAddr() : addr;
    }

    public static String getUserName(HttpServletRequest request) {
        return request.getHeader(USER_NAME_HEADER);
    }

    /**
     * @param request request
     * @return user id, -1 when absent or not a number
     */
    public static int getUserId(HttpServletRequest request) {
        return NumberUtils.toInt(request.getHeader(USER_ID_HEADER), UNKNOWN_USER_ID);
    }

    public static String getUserToken(HttpServletRequest request) {
        return request.getHeader(USER_TOKEN_HEADER);
    }

    public static String getTenantToken(HttpServletRequest request) {
        return request.getHeader(TENANT_TOKEN_HEADER);
    }

    /**
     * @param request request
     * @return value of the session cookie, null without one
     */
    public static String getSessionId(HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (BSP_SESSION_KEY.equals(cookie.getName())) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    public static String getScheme(HttpServletRequest request) {
        return request.getScheme();
    }
}
