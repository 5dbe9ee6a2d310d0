package com.huawei.talc.woodpecker.util;

import com.huawei.talc.woodpecker.client.TalcAgentMgr;
import com.huawei.talc.woodpecker.model.Context;
import com.huawei.talc.woodpecker.model.OpsStatus;
import com.huawei.talc.woodpecker.model.SpanLog;

import org.apache.commons.lang3.StringUtils;

/**
 * span log helpers
 */
public final class LogUtils {
    private LogUtils() {
    }

    /**
     * a span is local when the thread carries no trace id
     *
     * @return local or not
     */
    public static boolean isLocalSpan() {
        return StringUtils.isEmpty(Context.getTraceID());
    }

    /**
     * current UTC time in milliseconds since the epoch
     *
     * @return time
     */
    public static String getUTCTime() {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * trace result of an operation: 5 on error, else 0
     *
     * @param opsStatus operation status code
     * @param errCode error code
     * @return trace result
     */
    public static int calculateTraceResult(String opsStatus, String errCode) {
        int error = OpsStatus.ERROR.getCode();
        if (String.valueOf(error).equals(opsStatus) || StringUtils.isNotEmpty(errCode)) {
            return error;
        }
        return OpsStatus.SUCCESS.getCode();
    }

    /**
     * send the span log to the talc agent
     *
     * @param spanLog span log
     */
    public static void sendSpanLog(SpanLog spanLog) {
        TalcAgentMgr.sendSpanlog(spanLog);
    }
}
