/*
 * Builds HttpServletRequest and HttpServletResponse objects as JDK dynamic proxies so that filters
 * can be called without a container. The request answers from a fixed method, URI and headers, and
 * the response records any status it is given in an AtomicInteger the caller owns.
 */
package com.huawei.cloudsop.common.tokenhelper;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Plain request and response objects for calling filters directly.
 */
public final class Servlets {
    private Servlets() {
    }

    public static HttpServletRequest request(String method, String uri, Map<String, String> headers) {
        // Case-insensitive keys let a filter read x-auth-token or X-Auth-Token alike; headers that
        // differ only in case collapse into one entry.
        Map<String, String> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        map.putAll(headers);
        return (HttpServletRequest) Proxy.newProxyInstance(Servlets.class.getClassLoader(),
            new Class<?>[] {HttpServletRequest.class}, (proxy, m, args) -> {
                switch (m.getName()) {
                    case "getMethod":
                        return method;
                    case "getRequestURI":
                    // The whole URI also serves as the servlet path, since the context path is
                    // empty.
                    case "getServletPath":
                        return uri;
                    case "getContextPath":
                        return "";
                    case "getHeader":
                        return map.get((String) args[0]);
                    case "getHeaders":
                        // Each header holds at most one value, so the enumeration has one element
                        // or none.
                        return Collections.enumeration(map.containsKey((String) args[0])
                            ? Collections.singletonList(map.get((String) args[0])) : Collections.emptyList());
                    case "getHeaderNames":
                        return Collections.enumeration(map.keySet());
                    case "getContentLength":
                        return -1;
                    // Identity hashCode and equals keep the proxy usable as a map key or set
                    // member.
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "equals":
                        return proxy == args[0];
                    default:
                        return m.getReturnType() == boolean.class ? false : null;
                }
            });
    }

    /**
     * @param status receives the status the filter sets (0: none set)
     */
    public static HttpServletResponse response(AtomicInteger status) {
        return (HttpServletResponse) Proxy.newProxyInstance(Servlets.class.getClassLoader(),
            new Class<?>[] {HttpServletResponse.class}, (proxy, m, args) -> {
                if ("setStatus".equals(m.getName()) || "sendError".equals(m.getName())) {
                    // setStatus and sendError both take the code as their first argument, so
                    // either kind of refusal is recorded the same way.
                    status.set((Integer) args[0]);
                }
                // Boolean getters answer false and int getters 0, so getStatus never shows the
                // recorded code; callers read the AtomicInteger instead.
                return m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null;
            });
    }
}
