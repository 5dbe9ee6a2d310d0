package com.huawei.talc.woodpecker.model;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.MDC;

/**
 * request trace context.
 *
 */
public class Context {

    /**
     * All state is per thread; removeAll clears it, including the MDC key.
     */
    private static final ThreadLocal<SpanLog> SPAN_LOG_THREAD_LOCAL = new ThreadLocal<>();

    private static final ThreadLocal<SubSpan> SUB_SPAN_THREAD_LOCAL = new ThreadLocal<>();

    /**
     * REF_TRACE_THREAD_LOCAL
     */
    private static final ThreadLocal<CopyOnWriteArrayList<RefTraceId>> REF_TRACE_THREAD_LOCAL = new ThreadLocal<>();

    private static final ThreadLocal<HashMap<String, Object>> HASH_MAP_THREAD_LOCAL = new ThreadLocal<>();

    /**
     * getString
     * @param key key
     * @return value, or empty string if no map is bound to the thread
     */
    public static String getString(String key) {
        // Returns "" when the thread has no map, but null when the map lacks the key. A non-String
        // value throws ClassCastException.
        return null == HASH_MAP_THREAD_LOCAL.get() ? "" : (String) HASH_MAP_THREAD_LOCAL.get().get(key);
    }

    /**
     * put a value into the thread's trace map
     * @param key key
     * @param value value
     */
    public static void set(String key, Object value) {
        // The map is created on first write and bound to this thread.
        HashMap<String, Object> traceMap = HASH_MAP_THREAD_LOCAL.get();
        if (null == traceMap) {
            traceMap = new HashMap<>();
            HASH_MAP_THREAD_LOCAL.set(traceMap);
        }
        traceMap.put(key, value);
    }

    /**
     * SubSpan Get
     * @return SubSpan
     */
    public static SubSpan getSubSpan() {
        return SUB_SPAN_THREAD_LOCAL.get();
    }

    /**
     * SubSpan
     * @param subSpan subSpan
     */
    public static void setSubSpan(SubSpan subSpan) {
        SUB_SPAN_THREAD_LOCAL.set(subSpan);
    }

    /**
     * SpanLog get
     * @return SpanLog
     */
    public static SpanLog getSpanLog() {
        return SPAN_LOG_THREAD_LOCAL.get();
    }

    /**
     * SpanLog
     * @param spanLog spanLog
     */
    public static void setSpanLog(SpanLog spanLog) {
        SPAN_LOG_THREAD_LOCAL.set(spanLog);
    }

    /**
     * traceId
     * @param traceId traceId
     */
    public static void addTraceID(String traceId) {
        set("x-trace-id", traceId);
        // The MDC holds the bracketed form, so traceId abc becomes "[abc]".
        MDC.put("trace", "[" + traceId + "]");
    }

    /**
     * traceId
     * @return string
     */
    public static String getTraceID() {
        return getString("x-trace-id");
    }

    /**
     * spanId
     * @param id spanId
     */
    public static void addSpanID(String id) {
        set("x-span-id", id);
        // This refreshes the MDC with the trace id; the span id is never written there.
        MDC.put("trace", "[" + getTraceID() + "]");
    }

    /**
     * getSubSpanID
     * @return string
     */
    public static String getSubSpanID() {
        return getString("x-subspan-id");
    }

    /**
     * addSubSpanID
     * @param id id
     */
    public static void addSubSpanID(String id) {
        set("x-subspan-id", id);
    }

    /**
     * getSpanID
     * @return string
     */
    public static String getSpanID() {
        return getString("x-span-id");
    }

    /**
     * referenceId
     * @param parentId parentId
     */
    public static void addReferenceID(String parentId) {
        set("x-reference-id", parentId);
    }

    /**
     * ReferenceID
     * @return string
     */
    public static String getReferenceID() {
        return getString("x-reference-id");
    }

    /**
     * parentId
     * @param parentId parentId
     */
    public static void addParentID(String parentId) {
        set("x-parent-id", parentId);
    }

    /**
     * getParentID
     * @return string
     */
    public static String getParentID() {
        return getString("x-parent-id");
    }

    /**
     * remove
     */
    public static void removeSubSpan() {
        SUB_SPAN_THREAD_LOCAL.remove();
    }

    /**
     * span remove
     */
    public static void removeSpan() {
        SPAN_LOG_THREAD_LOCAL.remove();
    }

    /**
     * sampling
     * @param sampling sampling
     */
    public static void addSampling(String sampling) {
        set("x-sysprops-sampling", sampling);
    }

    /**
     * sampling
     * @return sampling
     */
    public static String getSampling() {
        return getString("x-sysprops-sampling");
    }
    /**
     * addRequestSampling
     * @param sampling sampling
     */
    public static void addRequestSampling(String sampling) {
        set("x-request-sampling", sampling);
    }

    /**
     * getRequestSampling
     * @return request sampling
     */
    public static String getRequestSampling() {
        return getString("x-request-sampling");
    }

    /**
     * getSolutionVersion
     * @return solutionVersion
     */
    public static String getSolutionVersion() {
        // The solution version lives under the x-router-isolate key.
        return getString("x-router-isolate");
    }

    public static void addSolutionVersion(String solutionVersion) {
        set("x-router-isolate", solutionVersion);
    }

    /**
     * set related id
     * @param relatedId a new correlation id
     */
    public static void addRelatedId(String relatedId) {
        set("x-related-id", relatedId);
    }

    /**
     * get related id
     * @return correlation id
     */
    public static String getRelatedId() {
        return getString("x-related-id");
    }

    /**
     * set operation id
     * @param operationId a new operation id
     */
    public static void addOperationId(String operationId) {
        set("x-operation-id", operationId);
    }

    /**
     * get operation id
     * @return operationId
     */
    public static String getOperationId() {
        return getString("x-operation-id");
    }

    /**
     * get refTraceId
     * @return refTraceId
     */
    public static CopyOnWriteArrayList<RefTraceId> getRefTraceId() {
        return REF_TRACE_THREAD_LOCAL.get();
    }

    /**
     * add refTraceId, keeping at most 10 and dropping the oldest
     * @param refTraceId refTraceId
     */
    public static void addRefTraceId(RefTraceId refTraceId) {
        // Keeps at most 10 entries in arrival order, duplicates included. The eleventh add drops
        // index 0. A new list is bound to the thread only on add.
        CopyOnWriteArrayList<RefTraceId> refTraceList = REF_TRACE_THREAD_LOCAL.get();
        if (refTraceList == null) {
            refTraceList = new CopyOnWriteArrayList<>();
        }
        if (refTraceList.size() < 10) {
            refTraceList.add(refTraceId);
            REF_TRACE_THREAD_LOCAL.set(refTraceList);
        } else if (refTraceList.size() == 10) {
            refTraceList.remove(0);
            refTraceList.add(refTraceId);
            REF_TRACE_THREAD_LOCAL.set(refTraceList);
        }
    }

    /**
     * removeAll
     */
    public static void removeAll() {
        // Call this before a pooled thread takes new work, or the next task sees the old ids.
        HASH_MAP_THREAD_LOCAL.remove();
        SUB_SPAN_THREAD_LOCAL.remove();
        SPAN_LOG_THREAD_LOCAL.remove();
        REF_TRACE_THREAD_LOCAL.remove();
        MDC.remove("trace");
    }

    /**
     * remove the thread's trace map
     */
    public static void removeInheritableThreadLocal() {
        // Clears only the trace map; span, sub-span, reference list and MDC stay.
        HASH_MAP_THREAD_LOCAL.remove();
    }

    public static void addTraceBusiness(String xTraceBusiness) {
        set("x-trace-business", xTraceBusiness);
    }

    public static String getTraceBusiness()  {
        return getString("x-trace-business");
    }

    /**
     * addAppName
     * @param name app name
     */
    public static void addAppName(String name) {
        set("app-name", name);
    }

    public static String getAppName() {
        return getString("app-name");
    }

    /**
     * addProcessName
     * @param name process name
     */
    public static void addProcessName(String name) {
        set("process-name", name);
    }

    public static String getProcessName() {
        return getString("process-name");
    }
}
