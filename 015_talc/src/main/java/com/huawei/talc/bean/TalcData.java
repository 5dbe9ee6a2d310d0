/*
 * One span as written to talc.dat. It holds trace, span and parent ids, a name, timed annotations
 * and key-value lists.
 */
package com.huawei.talc.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 写入talc.dat的Span数据
 */
public class TalcData {
    private long traceId;
    private long id;
    private long parentId;
    private String name;
    /**
     * annotations and append start as empty lists and have no setters. Callers add to the list
     * returned by the getter, which is the object's own list.
     */
    private List<Annotation> annotations = new ArrayList<>();
    private List<BinaryAnnotation> append = new ArrayList<>();
    /**
     * extinfo and refTraceId stay null until a setter assigns them, unlike the two lists above.
     */
    private List<BinaryAnnotation> extinfo;
    private List<String> refTraceId;

    public long getTraceId() {
        return traceId;
    }

    public void setTraceId(long traceId) {
        this.traceId = traceId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Annotation> getAnnotations() {
        return annotations;
    }

    public List<BinaryAnnotation> getAppend() {
        return append;
    }

    public List<BinaryAnnotation> getExtinfo() {
        return extinfo;
    }

    public void setExtinfo(List<BinaryAnnotation> extinfo) {
        this.extinfo = extinfo;
    }

    public List<String> getRefTraceId() {
        return refTraceId;
    }

    public void setRefTraceId(List<String> refTraceId) {
        this.refTraceId = refTraceId;
    }
}
