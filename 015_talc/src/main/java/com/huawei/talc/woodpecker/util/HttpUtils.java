/*
 * Moves trace headers between servlet HTTP messages and the shared trace Context. paresHeader
 * reads each header named by TrackerContext from an incoming request and stores every non-empty
 * one in Context. addHeader writes the trace id held in Context back onto a response. The response
 * therefore carries the request's id only when paresHeader, or other code that sets Context, ran
 * first.
 */
package com.huawei.talc.woodpecker.util;

import com.huawei.talc.api.TrackerContext;
import com.huawei.talc.woodpecker.model.Context;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * trace headers of http requests and responses
 */
public final class HttpUtils {
    private HttpUtils() {
    }

    /**
     * copy the trace headers of the request into the thread's trace context
     *
     * @param request request
     */
    public static void paresHeader(HttpServletRequest request) {
        // An absent or empty header is skipped, so a value already in Context is kept and not
        // cleared.
        String traceId = request.getHeader(TrackerContext.TRACE_ID);
        if (StringUtils.isNotEmpty(traceId)) {
            Context.addTraceID(traceId);
        }
        String spanId = request.getHeader(TrackerContext.SPAN_ID);
        if (StringUtils.isNotEmpty(spanId)) {
            Context.addSpanID(spanId);
        }
        String parentId = request.getHeader(TrackerContext.PARENT_ID);
        if (StringUtils.isNotEmpty(parentId)) {
            Context.addParentID(parentId);
        }
        String sampling = request.getHeader(TrackerContext.IS_SAMPLING);
        if (StringUtils.isNotEmpty(sampling)) {
            // Sampling is normalised to "1" or "0". "true" in any letter case, or "1", gives "1".
            // Any other non-empty value, such as "yes" or "2", gives "0".
            Context.addSampling("true".equalsIgnoreCase(sampling) || "1".equals(sampling) ? "1" : "0");
        }
        String traceBusiness = request.getHeader(TrackerContext.TRACE_BUSINESS);
        if (StringUtils.isNotEmpty(traceBusiness)) {
            Context.addTraceBusiness(traceBusiness);
        }
        String solutionVersion = request.getHeader(TrackerContext.SOLUTION_VERSION);
        if (StringUtils.isNotEmpty(solutionVersion)) {
            Context.addSolutionVersion(solutionVersion);
        }
    }

    /**
     * echo the current trace id in the response
     *
     * @param response response
     */
    public static void addHeader(HttpServletResponse response) {
        String traceId = Context.getTraceID();
        // No header is set when Context holds no trace id, so the response never carries an empty
        // value.
        if (StringUtils.isNotEmpty(traceId)) {
            response.setHeader(TrackerContext.TRACE_ID, traceId);
        }
    }
}
