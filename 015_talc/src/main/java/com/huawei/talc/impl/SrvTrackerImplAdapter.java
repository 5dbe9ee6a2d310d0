/*
 * Bridges the tracker API to the woodpecker server tracker, obtained from
 * WoodpeckerTrackerFactory's manager at construction. The six-argument begin first loads the
 * incoming TrackerContext into both the talc thread context and the woodpecker Context. It then
 * starts the server tracker with the url, passing param as the method. appendExtInfo writes into
 * the current thread's SpanLog, and the end overloads pass the result code as the HTTP code to the
 * same server tracker.
 */
package com.huawei.talc.impl;

import com.huawei.talc.api.AppPoint;
import com.huawei.talc.api.Tracker;
import com.huawei.talc.api.TrackerContext;
import com.huawei.talc.bean.WoodpeckerAdd;
import com.huawei.talc.constant.MiddlewareType;
import com.huawei.talc.woodpecker.model.Context;
import com.huawei.talc.woodpecker.model.ExtInfo;
import com.huawei.talc.woodpecker.model.SpanLog;
import com.huawei.talc.woodpecker.model.TrackerBeginInput;
import com.huawei.talc.woodpecker.model.TrackerEndInput;
import com.huawei.talc.woodpecker.talc.WoodpeckerTracker;
import com.huawei.talc.woodpecker.talc.WoodpeckerTrackerFactory;
import com.huawei.talc.woodpecker.talc.WoodpeckerTrackerManager;

import org.apache.commons.lang3.StringUtils;

/**
 * 提供被监控系统埋点交互代码，具体监控实现在此封装
 */
public class SrvTrackerImplAdapter extends TrackerImpl implements Tracker{
    /**
     * Fetched once per adapter; every begin and end asks it for the server tracker.
     */
    private WoodpeckerTrackerManager trackerManager;

    public SrvTrackerImplAdapter() {
        this.trackerManager = WoodpeckerTrackerFactory.getTrackerManager();
    }

    @Override
    public void begin(TrackerContext context, AppPoint appPoint, String protocol, String path, String param) {
        // The short form sends no TrackerContext or AppPoint, only param as the method and path as
        // the URL.
        WoodpeckerTracker tracker = this.trackerManager.getServerTracker();
        tracker.begin(TrackerBeginInput.builder()
                .method(param)
                .url(path)
                .build());
    }


    @Override
    public void begin(TrackerContext context, AppPoint appPoint, String protocol, String path, String url, String param, MiddlewareType middlewareType) {

    }

    @Override
    public void begin(TrackerContext context, AppPoint appPoint, String protocol, String path, String url, String param) {
        WoodpeckerTracker tracker = this.trackerManager.getServerTracker();
        // Context setup runs before tracker.begin, so the thread context and woodpecker Context
        // already hold the incoming IDs when the tracker starts.
        initContext(context, appPoint, path);
        tracker.begin(TrackerBeginInput.builder()
                .trackerContext(context)
                .appPoint(appPoint)
                .method(param)
                .url(url)
                .build());
    }

    public void initContext(TrackerContext trackerContext, AppPoint appPoint, String path) {
        // A null context leaves both the thread context and the woodpecker Context as they were.
        if (trackerContext == null) {
            return;
        }
        // The sampling value already in Context is read first and written back unchanged at the
        // end, so this method does not alter it.
        String woodpeckerSampling = Context.getSampling();
        TalcThreadCtxExchange ctx = TalcMgr.getInstance().getThreadLocal().get();
        ctx.setSolutionVersion(trackerContext.getSolutionVersion());
        ctx.setSolutionOrg(trackerContext.getSolutionOrg());
        ctx.setTraceBizID(trackerContext.getTraceBizID());
        ctx.setRefTraceId(trackerContext.getRefTraceId());
        // Without an AppPoint the thread-context IDs are left as they were, and only the
        // woodpecker Context is refreshed.
        if (appPoint != null) {
            if (!trackerContext.getSampling()) {
                //不采样时将线程上下文中的ID置0
                ctx.setTraceID(0);
                ctx.setParentID(0);
                ctx.setSpanID(0);
                ctx.setSampling(false);
                initWoodpeckerContext(trackerContext,woodpeckerSampling);
                return;
            } else {
                // IDs are taken from the woodpecker Context as it stands before
                // initWoodpeckerContext overwrites it with the incoming TrackerContext's IDs; a
                // non-numeric value makes parseLong throw out of this method.
                if (StringUtils.isNotEmpty(Context.getTraceID())) {
                    ctx.setTraceID(Long.parseLong(Context.getTraceID()));//注册traceId
                }
                if (StringUtils.isNotEmpty(Context.getParentID())) {
                    ctx.setParentID(Long.parseLong(Context.getParentID()));//注册parentId
                }
                if (StringUtils.isNotEmpty(Context.getSpanID())) {
                    ctx.setSpanID(Long.parseLong(Context.getSpanID()));//注册spanId
                }
                ctx.setSampling(true);//采样值重传
            }
        }
        
        initWoodpeckerContext(trackerContext,woodpeckerSampling);
    }

    private void initWoodpeckerContext(TrackerContext trackerContext,String woodpeckerSampling){
        // The incoming IDs are copied as strings, without format checks, and replace whatever the
        // woodpecker Context held.
        Context.addTraceID(trackerContext.getTraceID());
        Context.addSpanID(trackerContext.getSpanID());
        Context.addParentID(trackerContext.getParentID());
        Context.addTraceBusiness(trackerContext.getTraceBusiness());
        Context.addSolutionVersion(trackerContext.getSolutionVersion());
        Context.addSampling(woodpeckerSampling);
    }

    @Override
	public void setFromBrowser() {}
    

    @Override
    public void appendExtInfo(String key, Object value) {
        // Null values and threads with no SpanLog are ignored; an ExtInfo is created on first use
        // and the value is stored as its toString.
        if (null == value) {
            return;
        }
        SpanLog spanLog = Context.getSpanLog();
        if (null == spanLog) {
            return;
        }
        if (null == spanLog.getExtInfo()) {
            spanLog.setExtInfo(ExtInfo.builder().build());
        }
        super.appendExtInfo(key, value.toString(), spanLog.getExtInfo());
    }
    /**
     * 默认不开启http code
     */
    @Override
    public void end(boolean result) {
        // result is not forwarded; the tracker gets HTTP code 0 and id "0", and the context is not
        // cleared here.
        WoodpeckerTracker tracker = this.trackerManager.getServerTracker();
        tracker.end(TrackerEndInput.builder()
                .httpCode(0)
                .id("0")
                .build());
    }




    @Override
    public void end(boolean result, int resultCode) {
        // SrvTrackerImpl.end reaches this overload in woodpecker mode; after ending the tracker it
        // clears the context, which the other two end forms do not do.
        WoodpeckerTracker tracker = this.trackerManager.getServerTracker();
        tracker.end(TrackerEndInput.builder()
                .httpCode(resultCode)
                .id("0")
                .build());
        cleanContext();
    }

	@Override
	public void end(boolean result, int resultCode, WoodpeckerAdd woodpeckerAdd) {
        WoodpeckerTracker tracker = this.trackerManager.getServerTracker();
        // Unlike the other end forms, no id is set.
        tracker.end(TrackerEndInput.builder()
                .httpCode(resultCode)
                .build());
	}



}
