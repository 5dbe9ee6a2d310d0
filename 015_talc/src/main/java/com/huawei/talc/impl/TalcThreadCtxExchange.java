/*
 * Holds the trace, span and parent ids, the sampling flag and the business strings that are passed
 * between services and threads. It uses -99 to mean "never set" and 0 to mean "cleared". Each id,
 * sampling, business and version setter first stores its field. Then, only when this object is the
 * one TalcMgr's thread local returns for the calling thread, it also copies the value into the
 * Context model, which keeps the two views in step. set2InitStatus and clean reset every field
 * through those setters, so resetting the thread's own instance also resets Context.
 */
package com.huawei.talc.impl;

import com.huawei.talc.woodpecker.model.Context;

import java.util.List;

/**
 * talc框架在不同服务之间进行context传递时，用来标识traceID、parentID、spanID等信息。
 */
public class TalcThreadCtxExchange {

    /**
     * TraceId
     */
    private long traceID = -99;

    /**
     * SpanId
     */
    private long spanID = -99;

    /**
     * ParentSpanId
     */
    private long parentID = -99;

    /**
     * Business
     */
    private String traceBusiness = "";

    /**
     * Talc版本号
     */
    private String solutionVersion = "";

    /**
     * 组织和子系统
     */
    private String solutionOrg = "";

    /**
     * 业务请求号
     */
    private String traceBizID = "";

    /**
     * trace引用id
     */
    private List<String> refTraceId = null;

    /**
     * 采样标记
     */
    private boolean sampling = false;

    /**
     * 设置为初始状态
     */
    public void set2InitStatus() {
        // The setters are called instead of writing the fields directly. When this is the thread's
        // current context, each call also pushes the reset value (an empty id, sampling "0") into
        // Context.
        setTraceID(-99);
        setParentID(-99);
        setSpanID(-99);
        setSampling(false);
        setTraceBusiness("");
        setSolutionVersion("");
        setSolutionOrg("");
        setTraceBizID("");
        cleanRefTraceId();
    }

    /**
     * clean context.
     */
    public void clean() {
        // Unlike set2InitStatus, the ids become 0 rather than -99, so isInitStatus returns false
        // afterwards. Context still receives empty ids, because setTraceID maps both 0 and -99 to
        // "".
        setTraceID(0);
        setParentID(0);
        setSpanID(0);
        setSampling(false);
        setTraceBusiness("");
        setSolutionVersion("");
        setSolutionOrg("");
        setTraceBizID("");
        cleanRefTraceId();
    }

    /**
     * 当前状态是否为初始状态
     *
     * @return boolean
     */
    public boolean isInitStatus() {
        // Only traceID is checked. An instance with traceID -99 counts as initial even if its span
        // or parent id has been set.
        return getTraceID() == -99;
    }

    public long getTraceID() {
        return traceID;
    }

    /**
     * 设置TraceId
     *
     * @param traceID TraceId
     */
    public void setTraceID(long traceID) {
        this.traceID = traceID;
        // The identity comparison limits mirroring to the calling thread's own context. An
        // instance prepared for another thread only updates its field here.
        TalcThreadCtxExchange currentCtx = TalcMgr.getInstance().getThreadLocal().get();
        if (currentCtx == this) {
            // 此时this为当前线程上下文信息，重新设置OPS上下文TraceId
            if (traceID == -99 || traceID == 0) {
                // Both sentinels, -99 (initial) and 0 (cleared), are published as an empty id. For
                // example, setTraceID(0) leads to Context.addTraceID("").
                Context.addTraceID("");
            } else {
                Context.addTraceID(String.valueOf(traceID));
            }
        }
    }

    public long getSpanID() {
        return spanID;
    }

    /**
     * 设置SpanId
     *
     * @param spanID SpanId
     */
    public void setSpanID(long spanID) {
        this.spanID = spanID;
        TalcThreadCtxExchange currentCtx = TalcMgr.getInstance().getThreadLocal().get();
        if (currentCtx == this) {
            // 此时this为当前线程上下文信息，重新设置OPS上下文SpanId
            if (spanID == -99 || spanID == 0) {
                Context.addSpanID("");
            } else {
                Context.addSpanID(String.valueOf(spanID));
            }
        }
    }

    public long getParentID() {
        return parentID;
    }

    /**
     * 设置ParentId
     *
     * @param parentID ParentId
     */
    public void setParentID(long parentID) {
        this.parentID = parentID;
        TalcThreadCtxExchange currentCtx = TalcMgr.getInstance().getThreadLocal().get();
        if (currentCtx == this) {
            // 此时this为当前线程上下文信息，重新设置OPS上下文parentId
            if (parentID == -99 || parentID == 0) {
                Context.addParentID("");
            } else {
                Context.addParentID(String.valueOf(parentID));
            }
        }
    }

    public boolean getSampling() {
        return sampling;
    }

    /**
     * 设置sampling
     *
     * @param sampling sampling
     */
    public void setSampling(boolean sampling) {
        this.sampling = sampling;
        TalcThreadCtxExchange currentCtx = TalcMgr.getInstance().getThreadLocal().get();
        if (currentCtx == this) {
            // 此时this为当前线程上下文信息，重新设置OPS上下文sampling
            if (sampling) {
                // Context stores sampling as a string: true becomes "1" and false becomes "0".
                Context.addSampling("1");
            } else {
                Context.addSampling("0");
            }
        }
    }

    public String getTraceBusiness() {
        return traceBusiness;
    }

    /**
     * 设置业务类型
     *
     * @param traceBusiness 业务类型
     */
    public void setTraceBusiness(String traceBusiness) {
        this.traceBusiness = traceBusiness;
        TalcThreadCtxExchange currentCtx = TalcMgr.getInstance().getThreadLocal().get();
        // Business strings are passed on unchanged, including the empty strings written by the two
        // reset methods.
        if (currentCtx == this) {
            // 此时this为当前线程上下文信息，重新设置OPS上下文traceBusiness
            Context.addTraceBusiness(traceBusiness);
        }
    }

    public String getSolutionVersion() {
        return solutionVersion;
    }

    /**
     * 设置SolutionVersion
     *
     * @param solutionVersion SolutionVersion
     */
    public void setSolutionVersion(String solutionVersion) {
        this.solutionVersion = solutionVersion;
        TalcThreadCtxExchange currentCtx = TalcMgr.getInstance().getThreadLocal().get();
        if (currentCtx == this) {
            // 此时this为当前线程上下文信息，重新设置OPS上下文solutionVersion
            Context.addSolutionVersion(solutionVersion);
        }
    }

    public String getSolutionOrg() {
        return solutionOrg;
    }

    /**
     * 设置SolutionOrg
     *
     * @param solutionOrg SolutionOrg
     */
    public void setSolutionOrg(String solutionOrg) {
        // Only the field is stored. The solution org, traceBizID and refTraceId values are never
        // copied into Context.
        this.solutionOrg = solutionOrg;
    }

    public String getTraceBizID() {
        return traceBizID;
    }

    /**
     * 设置TraceBizID
     *
     * @param traceBizID TraceBizID
     */
    public void setTraceBizID(String traceBizID) {
        this.traceBizID = traceBizID;
    }

    public List<String> getRefTraceId() {
        return refTraceId;
    }

    /**
     * 设置RefTraceId
     *
     * @param refTraceId RefTraceId
     */
    public void setRefTraceId(List<String> refTraceId) {
        // The list reference is kept as is, so a later cleanRefTraceId empties the caller's list
        // as well.
        this.refTraceId = refTraceId;
    }

    /**
     * 清除RefTraceId
     */
    public void cleanRefTraceId() {
        if (null != refTraceId) {
            // The list is emptied before the reference is dropped. Once the reference is null,
            // later calls do nothing.
            refTraceId.clear();
            refTraceId = null;
        }
    }
}
