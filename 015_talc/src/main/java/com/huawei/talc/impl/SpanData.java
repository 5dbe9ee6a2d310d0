/*
 * Holds one span's fields, filled through setters and converted by toTalcData, which delegates to
 * SpanTalDataUtil. isClientFlag decides whether the begin and end timestamps are labelled as
 * client or server events. clean resets most fields so an instance can be reused for another span.
 */
package com.huawei.talc.impl;

import com.huawei.talc.bean.BinaryAnnotation;
import com.huawei.talc.bean.TalcData;

import java.util.ArrayList;
import java.util.List;

public class SpanData {
    // TalcData
    protected long traceId;
    
    protected long traceIdHigh;
    
    protected long id;
    
    /**
     * SpanTalDataUtil, in the same package, reads traceId, id and isClientFlag directly as fields;
     * true here gives cs/cr annotations and false gives sr/ss.
     */
    protected boolean isClientFlag;
    
    private long parentId;
    private String name = null;
    /**
     * Emitted as the "type" binary annotation with its decimal value.
     */
    private short type;
    private String append = null;
    private String ip = null;
    private int port;
    /**
     * begin and end become the timestamps of the opening and closing annotations.
     */
    private long begin;
    private String env = null;
    private String stage = null;
    private String business = null;
    private String path = null;
    private String solutionVersion = null;
    
    /**
     * setExtinfo stores the caller's list itself, and the converter passes it on as is.
     */
    private List<BinaryAnnotation> extinfo = null;
    
    /**
     * Stays null until setRefTraceId receives a non-empty list.
     */
    private List<String> refTraceId = null;
    
    private long end;
    // TalcData end
    
    private boolean result;
    
    /**
     * resultCode, isAsyncFlag and seqno are not touched by clean, so they carry over to the next
     * span unless set again.
     */
    private int resultCode;
    
    private boolean isAsyncFlag = false;
    
    private long seqno;
    
    public SpanData(boolean isClient) {
        super();
        this.isClientFlag = isClient;
    }
    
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
    
    public String getSolutionVersion() {
        return solutionVersion;
    }
    
    public void setSolutionVersion(String solution) {
        this.solutionVersion = solution;
    }
    
    public boolean isClient() {
        return isClientFlag;
    }
    
    public void setClient(boolean isClient) {
        this.isClientFlag = isClient;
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
    
    public short getType() {
        return type;
    }
    
    public void setType(short type) {
        this.type = type;
    }
    
    public String getAppend() {
        return append;
    }
    
    public void setAppend(String append) {
        this.append = append;
    }
    
    public String getIp() {
        return ip;
    }
    
    public void setIp(String ip) {
        this.ip = ip;
    }
    
    public int getPort() {
        return port;
    }
    
    public void setPort(int port) {
        this.port = port;
    }
    
    public long getBegin() {
        return begin;
    }
    
    public void setBegin(long begin) {
        this.begin = begin;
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
        // A null or empty argument is ignored and leaves the current list in place, so this setter
        // cannot empty the list.
        if (null == refTraceId || 0 == refTraceId.size()) {
            return;
        }
        
        // The list is created on first use and then copied into, so later changes to the caller's
        // list do not affect this span.
        if (this.refTraceId == null) {
            this.refTraceId = new ArrayList<String>();
        }
        
        this.refTraceId.clear();
        this.refTraceId.addAll(refTraceId);
        
    }
    
    public long getEnd() {
        return end;
    }
    
    public void setEnd(long end) {
        this.end = end;
    }
    
    public boolean getResult() {
        return result;
    }
    
    public void setResult(boolean result) {
        this.result = result;
    }
    
    public int getResultCode() {
        return resultCode;
    }
    
    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }
    
    public boolean isAsync() {
        return isAsyncFlag;
    }
    
    public void setAsync(boolean isAsync) {
        this.isAsyncFlag = isAsync;
    }
    
    public long getSeqno() {
        return seqno;
    }
    
    public void setSeqno(long seqno) {
        this.seqno = seqno;
    }
    
    public String getEnv() {
        return env;
    }
    
    public void setEnv(String env) {
        this.env = env;
    }
    
    public String getStage() {
        return stage;
    }
    
    public void setStage(String stage) {
        this.stage = stage;
    }
    
    public String getBusiness() {
        return business;
    }
    
    public void setBusiness(String business) {
        this.business = business;
    }
    
    public String getPath() {
        return path;
    }
    
    public void setPath(String path) {
        this.path = path;
    }
    
    public long getTraceIdHigh() {
        return traceIdHigh;
    }
    
    public void setTraceIdHigh(long traceIdHigh) {
        this.traceIdHigh = traceIdHigh;
    }
    
    /**
     * Builds a new TalcData on each call; traceIdHigh, path and solutionVersion are not carried
     * over by the converter.
     */
    public TalcData toTalcData() {
        return SpanTalDataUtil.toTalcData(this);
    }
    
    public void clean() {
        this.id = 0L;
        this.traceId = 0L;
        this.traceIdHigh = 0L;
        this.parentId = 0L;
        // Strings reset to empty rather than null, so toTalcData skips the env, stage and business
        // annotations after a clean.
        this.name = "";
        this.type = 0;
        this.append = "";
        this.ip = "";
        this.port = 0;
        this.begin = 0L;
        this.env = "";
        this.stage = "";
        this.business = "";
        this.path = "";
        // Lists are emptied in place, which also empties any list the caller passed to setExtinfo.
        if (null != this.extinfo) {
            this.extinfo.clear();
        }
        if (null != this.refTraceId) {
            this.refTraceId.clear();
        }
        this.end = 0L;
        this.result = false;
    }
}
