/*
 * paresHeader reads trace headers from a request into Context, and addHeader writes the trace id
 * from Context into a response. Both servlet objects are map-backed proxies built by proxy.
 */
package com.huawei.talc.woodpecker.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.talc.woodpecker.model.Context;
import com.huawei.talc.woodpecker.talc.WoodpeckerTrackerFactory;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

/**
 * Trace headers go from the request into the trace context and the trace id back into the response.
 */
class HttpUtilsTest {
    @Test
    void traceHeadersAreCarried() {
        Map<String, String> in = new HashMap<>();
        in.put("x-trace-id", "9001");
        in.put("x-span-id", "9002");
        in.put("x-parent-id", "9000");
        in.put("x-sampling", "true");
        in.put("x-trace-business", "DEMO_FEATURE");
        in.put("x-router-isolate", "v2");
        // Each header goes to its own Context value: x-trace-business becomes the trace business
        // and x-router-isolate the solution version. x-sampling true turns isSampling on.
        HttpUtils.paresHeader(proxy(HttpServletRequest.class, in));
        assertEquals("9001", Context.getTraceID());
        assertEquals("9002", Context.getSpanID());
        assertEquals("9000", Context.getParentID());
        assertEquals("DEMO_FEATURE", Context.getTraceBusiness());
        assertEquals("v2", Context.getSolutionVersion());
        assertEquals(true, WoodpeckerTrackerFactory.isSampling());

        Map<String, String> out = new HashMap<>();
        // The response map starts empty, so x-trace-id can only have been written by addHeader
        // from Context.
        HttpUtils.addHeader(proxy(HttpServletResponse.class, out));
        assertEquals("9001", out.get("x-trace-id"));
    }

    // getHeader reads from and setHeader writes to the map
    private static <T> T proxy(Class<T> type, Map<String, String> headers) {
        // Header names are looked up exactly as given, case included. Any other method returns
        // null, so a method with a primitive return type would throw NullPointerException if
        // called through this proxy.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, args) -> {
            if ("getHeader".equals(m.getName())) {
                return headers.get((String) args[0]);
            }
            if ("setHeader".equals(m.getName())) {
                headers.put((String) args[0], (String) args[1]);
            }
            return null;
        }));
    }
}
