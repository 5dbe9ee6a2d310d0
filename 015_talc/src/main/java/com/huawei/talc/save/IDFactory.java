package com.huawei.talc.save;

/**
 * The single entry point for trace and span IDs, both returned as longs.
 */
public final class IDFactory {
    private IDFactory() {
    }
    
    /**
     * 生成 traceID
     * @return TraceID
     */
    public static long generateTraceID() {
        return TalcTraceIDGeneratror.getUniqueIDEx();
    }
    
    /**
     * 生成 spanID
     * @return SpanID
     */
    public static long generateSpanID() {
        return TalcSpanIDGeneratror.getSpanID();
    }
    
}
