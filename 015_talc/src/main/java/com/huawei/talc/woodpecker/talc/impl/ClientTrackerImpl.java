/*
 * Records outgoing calls as sub-spans inside the span log of the request being handled. begin
 * returns early when the local-span flag is set or tracking or sampling is off. Otherwise it finds
 * or creates the current SpanLog through Context, builds a SubSpan with start time, parent span
 * ID, URL, method and kind, appends it to that log and stores it in Context. end must run after
 * begin against the same Context: it takes the stored SubSpan, clears it, fills finish time and
 * result fields, and hands this tracker back to the tracker manager. setParentIdForAsyn rewires
 * the current log's parent, and appendExtInfo has an empty body.
 */
package com.huawei.talc.woodpecker.talc.impl;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.talc.save.IDFactory;
import com.huawei.talc.woodpecker.model.Context;
import com.huawei.talc.woodpecker.model.OpsStatus;
import com.huawei.talc.woodpecker.model.SpanLog;
import com.huawei.talc.woodpecker.model.SubSpan;
import com.huawei.talc.woodpecker.model.TrackerBeginInput;
import com.huawei.talc.woodpecker.model.TrackerEndInput;
import com.huawei.talc.woodpecker.talc.WoodpeckerTracker;
import com.huawei.talc.woodpecker.talc.WoodpeckerTrackerFactory;
import com.huawei.talc.woodpecker.util.Constant;
import com.huawei.talc.woodpecker.util.LogUtils;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * client端tracker实现类
 * 
 */
public class ClientTrackerImpl implements WoodpeckerTracker
{
    
    private static final OssLog LOGGER = OssLogFactory.getLogger(ClientTrackerImpl.class);
    
    /**
     * client调用埋点工具tracker的begin方法
     * 
     * @param trackerBeginInput begin的入参
     * @see com.huawei.talc.woodpecker.talc.WoodpeckerTracker#begin(com.huawei.talc.woodpecker.model.TrackerBeginInput)
     */
    @Override
    public void begin(TrackerBeginInput trackerBeginInput)
    {
        // Exceptions thrown while tracing are logged with the current trace IDs instead of
        // reaching the caller of begin.
        try
        {
            // end opens with the same three checks, so a call skipped here is skipped there too.
            if (LogUtils.isLocalSpan() || !WoodpeckerTrackerFactory.enableTracker()
                || !WoodpeckerTrackerFactory.isSampling())
            {
                return;
            }
            
            // 获取该客户端请求对应的spanLog
            SpanLog spanLog = getSpanLog(trackerBeginInput);
            // Null when Context holds no log and none of the creation branches in getSpanLog
            // produced one, for example when request sampling is not "1".
            if (spanLog == null)
            {
                LOGGER.error("no spanLog, ClientTrackerImpl begin failed.");
                return;
            }
            
            // 如果SpanLog下的子调用链超过500，则不放入subSpan
            if (spanLog.getSubSpan().size() > 500)
            {
                // The check is strictly greater than 500, so a log holding 500 sub-spans still
                // accepts one more and the list can reach 501 entries.
                return;
            }
            
            // 生成子span的ID，并记录到Context中
            SubSpan.SubSpanBuilder builder = SubSpan.builder();
            
            // The new ID is registered in Context as well as set on the sub-span.
            String subSpanId = String.valueOf(IDFactory.generateSpanID());
            Context.addSubSpanID(subSpanId);
            builder.id(subSpanId);
            
            // 设置subSpan的cs、父SpanId、HTTPUrl、methods、kind
            builder.cs(LogUtils.getUTCTime());
            // The parent is the span ID held in Context, which ties this sub-span to the span of
            // the request being served.
            builder.parentSpan(Context.getSpanID());
            builder.url(trackerBeginInput.getUrl());
            builder.method(trackerBeginInput.getMethod());
            builder.kind(trackerBeginInput.getKind());
            // Only kind "db", compared case-insensitively, gets an objectId; every other kind
            // leaves it unset.
            if ("db".equalsIgnoreCase(trackerBeginInput.getKind()))
            {
                builder.objectId(trackerBeginInput.getObjectId());
            }
            // 设置subSpan，并放入到当前请求的spanLog中
            SubSpan subSpan = builder.build();
            // The sub-span goes into the log's live list; logs built by
            // ServerTrackerImpl.getSpanLog hold a CopyOnWriteArrayList here.
            spanLog.getSubSpan().add(subSpan);
            
            // 把subSpan放入到Context中
            Context.setSubSpan(subSpan);
            
        }
        catch (Exception e)
        {
            // A null input is printed as "null" so that building this message cannot throw a
            // second exception.
            LOGGER.error("client WoodpeckerTracker begin is failed, traceId is {}, spanId is {}, "
                + "parentId is {}, url is {}, exception message is {}",
                new Object[] {Context.getTraceID(),
                    Context.getSpanID(),
                    Context.getParentID(),
                    trackerBeginInput == null ? "null" : trackerBeginInput.getUrl(),
                    e.getMessage()});
        }
    }
    
    /**
     * Checks run in a fixed order: an existing log, the async case, the auto-task case, then a
     * sampled request. Each branch returns whatever Context holds afterwards, which can still be
     * null.
     */
    private SpanLog getSpanLog(TrackerBeginInput trackerBeginInput)
    {
        // 获取当前spanLog，如已存在则直接使用
        SpanLog spanLog = Context.getSpanLog();
        if (spanLog != null)
        {
            return spanLog;
        }
        
        // spanLog对象为空且异步参考ID存在，表示异步场景
        if (StringUtils.isNotEmpty(Context.getReferenceID()) && StringUtils.isNotEmpty(trackerBeginInput.getUrl()))
        {
            // The async path needs both a non-empty reference ID and a non-empty URL. It passes
            // "asyn" to subThreadBegin, and end checks for that method value to call subThreadEnd.
            WoodpeckerTrackerFactory.subThreadBegin("asyn", "asyn", "asyn");
            return Context.getSpanLog();
        }
        
        // 如果是自动任务
        if ("true".equals(Context.getString("IsAutoTask")))
        {
            // Taken only when the Context string "IsAutoTask" is exactly "true".
            createAutoTaskSpanlog(trackerBeginInput);
            return Context.getSpanLog();
        }
        
        // 请求被采样时创建spanLog
        if ("1".equals(Context.getRequestSampling()))
        {
            // For any other sampling value nothing is created, and the null from Context leads
            // begin to log an error.
            WoodpeckerTrackerFactory.subThreadBegin(trackerBeginInput);
        }
        
        return Context.getSpanLog();
    }
    
    private void createAutoTaskSpanlog(TrackerBeginInput trackerBeginInput)
    {
        
        // The Context app name wins; the system environment name is used only when it is null or
        // empty.
        String serviceName =
            StringUtils.isEmpty(Context.getAppName()) ? Constant.SYSTEM_ENV_VAR_IMPL.getAppName()
                : Context.getAppName();
        // For example, app name "order" and URL "/v1/items" give "AutoTask-order-/v1/items".
        String url = "AutoTask" + "-" + serviceName + "-" + trackerBeginInput.getUrl();
        WoodpeckerTrackerFactory.subThreadBegin("rest", trackerBeginInput.getMethod(), url);
        
        // 设置是否调用链起点为true，生成统一的traceId
        SpanLog spanLog = Context.getSpanLog();
        // The new log becomes a root: its trace ID is its own span ID and its parent is "0", the
        // value ServerTrackerImpl also treats as a root.
        spanLog.setIsRootSpan("true");
        spanLog.setTraceId(Context.getSpanID());
        spanLog.setParentSpan("0");
        spanLog.setRefTraceId(Context.getRefTraceId());
        
        Context.setSpanLog(spanLog);
    }

	/**
     * client调用埋点工具tracker的end方法
     * 
     * @param trackerEndInput end的入参
     * @see com.huawei.talc.woodpecker.talc.WoodpeckerTracker#end(com.huawei.talc.woodpecker.model.TrackerEndInput)
     */
    @Override
    public void end(TrackerEndInput trackerEndInput)
    {
        // Exceptions are logged, and the catch block still clears the sub-span and releases this
        // tracker.
        try
        {
            if (LogUtils.isLocalSpan() || !WoodpeckerTrackerFactory.enableTracker()
                || !WoodpeckerTrackerFactory.isSampling())
            {
                return;
            }
            
            // 获取当前SubSpan
            SubSpan subSpan = Context.getSubSpan();
            if (subSpan == null)
            {
                LOGGER.error("no subSpan, ClientTrackerImpl end failed.");
                return;
            }
            // The sub-span is removed before the span-log check, so it is cleared even when end
            // stops for a missing log.
            Context.removeSubSpan();
            
            SpanLog spanLog = Context.getSpanLog();
            if (spanLog == null)
            {
                LOGGER.error("no spanLog, ClientTrackerImpl end failed.");
                return;
            }
            
            subSpan.setCr(LogUtils.getUTCTime());
            subSpan.setHttpCode(trackerEndInput.getHttpCode());
            if (trackerEndInput.getExtInfo() != null)
            {
                subSpan.setExtInfo(trackerEndInput.getExtInfo());
            }
            subSpan.setIsEnableTrace(trackerEndInput.getIsEnableTrace());
            
            // A null result becomes "" so the comparison below cannot throw.
            String reqResult = trackerEndInput.getReqResult() == null ? "" : trackerEndInput.getReqResult();
            
            // 如果参数表明该请求调用失败，且为全局调用链起点，则指定本次调用链的结果为失败
            if ("true".equalsIgnoreCase(spanLog.getIsRootSpan()) && "fail".equalsIgnoreCase(reqResult))
            {
                // Only a root log whose request result is "fail", in any case, gets 5.
                // ServerTrackerImpl.end keeps a preset 5 instead of recomputing it.
                spanLog.setTraceResult(5);
            }
            
            // 释放资源
            WoodpeckerTrackerFactory.getTrackerManager().releaseClientTracker(this);
            
            // Logs whose method is "asyn", the value used by the async branch of getSpanLog, are
            // closed here with subThreadEnd(0).
            if ("asyn".equals(spanLog.getMethod()))
            {
                WoodpeckerTrackerFactory.subThreadEnd(0);
            }
            
        }
        catch (Exception e)
        {
            LOGGER.error("client WoodpeckerTracker end is failed, traceId is {}, spanId is {}, "
                + "parentId is {}, exception message is {}",
                new Object[] {Context.getTraceID(),
                    Context.getSpanID(),
                    Context.getParentID(),
                    e.getMessage()});
            
            // 释放资源
            Context.removeSubSpan();
            // Releasing here as well means a failing end does not leave this tracker held.
            WoodpeckerTrackerFactory.getTrackerManager().releaseClientTracker(this);
        }
    }
    
    @Override
    public void appendExtInfo(OpsStatus opsStatus, String errCode, String errDesc, HashMap<String, String> annotationMap)
    {
        // 客户端拦截器不处理异常情况
    }

    @Override
    public void setParentIdForAsyn(String parentId) {
    	// Unlike begin and end, there is no local-span check here.
    	if(!WoodpeckerTrackerFactory.enableTracker() || !WoodpeckerTrackerFactory.isSampling()) {
            return;
        }   
        
        SpanLog spanLog = Context.getSpanLog();
        if (null == spanLog)
        {
            LOGGER.error("no spanLog, ServerTrackerImpl end failed.");
            return;
        }
        
        // 重新设置当前spanLog的父SpanId
        String spanId = parentId;
        // Only the span log's parent changes; sub-spans already recorded keep their parentSpan.
        spanLog.setParentSpan(spanId);
    }
}
