package com.huawei.bsp.biz.audit.util;

import com.huawei.talc.woodpecker.model.Context;

import org.apache.commons.lang3.StringUtils;

/**
 * Puts the trace id of the current call in front of an audit log detail.
 */
public final class TraceIdUtil {
    private static final String TRACE_ID_PREFIX = "TraceId: ";

    private static final String TRACE_ID_SUFFIX = "; ";

    private TraceIdUtil() {
    }

    public static String addTraceIdtoDetail(String detail) {
        return addTraceIdtoDetail(detail, false);
    }

    /**
     * @param detail the detail
     * @param secondLang whether the detail is in the second language
     * @return the detail with the trace id of the current call in front, or the detail when there is none
     */
    public static String addTraceIdtoDetail(String detail, boolean secondLang) {
        String prefix = getPrefix();
        if (prefix.isEmpty()) {
            return detail;
        }
        return prefix + StringUtils.defaultString(detail);
    }

    /**
     * @param secondLang whether a second-language detail is written too
     * @return the number of characters addTraceIdtoDetail puts in front
     */
    public static int getTraceIdPrefixSize(boolean secondLang) {
        return getPrefix().length();
    }

    private static String getPrefix() {
        String traceId = Context.getTraceID();
        return StringUtils.isEmpty(traceId) ? "" : TRACE_ID_PREFIX + traceId + TRACE_ID_SUFFIX;
    }
}
