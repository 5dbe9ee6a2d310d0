/*
 * Holds the trace state for one request that is carried between services: ids, a sampling flag and
 * routing or business extension values, with a header name constant for each. It is a plain
 * mutable bean whose setters do no checks.
 */
package com.huawei.talc.api;

import java.util.List;

public class TrackerContext {
    /**
     * Header names for the fields below; the note after each constant belongs to the constant
     * above it. The x-ref-trace-id value lists ids split by REF_TRACEID_SPLIT, so "a,b" holds two
     * ids.
     */
    public static final String TRACE_ID = "x-trace-id";
    //traceid是一个串链上所有请求信息的唯一标识，可由Network或Mesh客户端生成
    public static final String SPAN_ID = "x-span-id";
    //同一链路中该节点的spanid，可由Network或Mesh客户端生成
    public static final String PARENT_ID = "x-parent-id";
    public static final String IS_SAMPLING = "x-sampling";
    //Mesh/Network只负责透传traceid和spanid，sampling信息 可由Network或Mesh客户端生成
    public static final String TRACE_BUSINESS = "x-trace-business";
    // TalcMon用来区分请求事物类型的扩展字段，这些字段透传和扩展
    public static final String SOLUTION_VERSION = "x-router-isolate";
    //Mesh solution 划分的路由版本号
    public static final String SOLUTION_ORG = "x-solution-org";
    //Mesh solution 划分的路由组织号
    public static final String TRACE_BIZID = "x-trace-bizid";
    //调用方生成的参数，在同一链路中个节点都保持相同，可区分一条链路中的不同event
    public static final String REF_TRACEID = "x-ref-trace-id";
    //链路参考的traceid列表，用逗号分隔
    public static final String REF_TRACEID_SPLIT = ",";

    /**
     * Stays null until setTraceID, unlike the other string fields, which start non-null.
     */
    private String traceID = null;
    /**
     * Span and parent ids start as "0" rather than null.
     */
    private String spanID = "0";
    private String parentID = "0";
    private boolean sampling = false;

    /**
     * Extension values start empty, so their getters return "" rather than null when never set.
     */
    private String traceBusiness ="";
    private String solutionVersion = "";
    private String solutionOrg = "";
    private String traceBizID = "";
    /**
     * Null until setRefTraceId is called; the setter keeps the caller's list object itself, so
     * later changes to that list show through getRefTraceId.
     */
    private List<String> refTraceId ;


    public String getTraceID() {
        return traceID;
    }

    public void setTraceID(String traceID) {
        this.traceID = traceID;
    }

    public String getSpanID() {
        return spanID;
    }

    public void setSpanID(String spanID) {
        this.spanID = spanID;
    }

    public String getParentID() {
        return parentID;
    }

    public void setSampling(boolean sampling) {
        this.sampling = sampling;
    }

    public boolean getSampling() {
        return sampling;
    }

    public String getTraceBusiness() {
        return traceBusiness;
    }

    public void setTraceBusiness(String traceBusiness) {
        this.traceBusiness = traceBusiness;
    }

    public String getTraceBizID() {
        return traceBizID;
    }

    public String getSolutionVersion() {
        return solutionVersion;
    }

    public void setSolutionVersion(String solutionVersion) {
        this.solutionVersion = solutionVersion;
    }

    public String getSolutionOrg() {
        return solutionOrg;
    }

    public void setParentID(String parentID) {
        this.parentID = parentID;
    }

    public void setSolutionOrg(String solutionOrg) {
        this.solutionOrg = solutionOrg;
    }

    public void setTraceBizID(String traceBizID) {
        this.traceBizID = traceBizID;
    }

    public void setRefTraceId(List<String> refTraceId) {
        this.refTraceId = refTraceId;
    }

    public List<String> getRefTraceId() {
        return refTraceId;
    }

}
