/*
 * Base tracker state for the server and client trackers: the span being built, SLA data, and the
 * sampling, async and browser flags. It also holds a private TalcThreadCtxExchange whose traceID
 * of -99 marks a root span. isSampling decides whether the request is recorded, and appendExtInfo
 * adds annotations only after that decision has set isSample. Helper methods map protocol names to
 * numeric codes, build "app:operation:kind" span names and decode the business type into the
 * context. cleanContext resets the thread's shared context and the Context model, while clean
 * resets this instance's own fields.
 */
package com.huawei.talc.impl;

import com.huawei.talc.api.Tracker;
import com.huawei.talc.api.TrackerContext;
import com.huawei.talc.bean.BinaryAnnotation;
import com.huawei.talc.bean.SLAItem;
import com.huawei.talc.woodpecker.model.Context;
import com.huawei.talc.woodpecker.model.ExtInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * talc框架的基础类。
 */
public abstract class TrackerImpl implements Tracker {

    /**
     * 本次trace对应的Span
     */
    protected volatile SpanData tData = null;

    /**
     * 本次请求对应的SLA信息
     */
    protected volatile SLAItem slaItem = null;

    /**
     * 本次请求对应的SLA item名称
     */
    protected volatile String slaName = "";

    /**
     * isSample
     */
    protected volatile boolean isSample = false;

    /**
     * 是否进行异步上报
     */
    protected volatile boolean isAsync = false;

    /**
     * 本次追踪是否是由浏览器发过来的
     */
    protected volatile boolean browserFlag = false;

    /**
     * 不在白名单的URL的Get方法不采样
     */
    protected volatile boolean whiteUrl = false;

    /**
     * 线程间上下文的信息交换
     */
    protected TalcThreadCtxExchange ctxExchange = new TalcThreadCtxExchange();

    /**
     * 用于spanName的拼接，线程安全的
     */
    protected StringBuffer nameHelper = new StringBuffer(64);

    /**
     * 判断是是否是进程内根Span
     *
     * @return boolean
     */
    protected boolean isRootSpan() {
        // This tracker's own ctxExchange starts with traceID -99. The span counts as a root until
        // a real trace id is set on that object.
        return ctxExchange.isInitStatus();
    }

    /**
     * 获取Span名称
     *
     * @param appName   应用
     * @param operation Severice/方法
     * @param kind      类型
     * @return String
     */
    protected String getName(String appName, String operation, String kind) {
        // The buffer is reused across calls, so it is emptied first. For example, ("app",
        // "getUser", "rest") yields "app:getUser:rest".
        nameHelper.delete(0, nameHelper.length());
        nameHelper.append(appName).append(':').append(operation).append(':').append(kind);
        return nameHelper.toString();
    }

    /**
     * 设置是否是异步
     *
     * @param isAsyncFlag 是否是异步
     */
    public void setAsync(boolean isAsyncFlag) {
        this.isAsync = isAsyncFlag;
    }

    /**
     * TrackerContext的Context是否为空
     *
     * @param tCont TrackerContext
     * @return boolean
     */
    protected boolean isContextNull(TrackerContext tCont) {
        return tCont.getTraceID() == null;
    }

    /**
     * 在SrvSpan中添加通用信息
     *
     * @param key   字段名
     * @param value 字段值
     */
    @Override
    public void appendExtInfo(String key, Object value) {
        // Unsampled requests record nothing. When a request is sampled, tData must already be set,
        // or the next line fails.
        if (!isSample) {
            return;
        }

        // The annotation list is created on first use and then only appended to, so a repeated key
        // produces several entries.
        if (tData.getExtinfo() == null) {
            List<BinaryAnnotation> extInfo = new ArrayList<BinaryAnnotation>();
            tData.setExtinfo(extInfo);
        }

        BinaryAnnotation anno = new BinaryAnnotation();
        anno.setKey(key);
        // A null value is stored as the empty string and any other value through toString. Every
        // annotation is typed as STRING.
        String tmp = null == value ? "" : value.toString();
        anno.setValue(tmp);
        anno.setAnnotationType("STRING");
        tData.getExtinfo().add(anno);
    }

    /**
     * 在SrvSpan中设置自定义信息
     *
     * @param paramKey  字段名称
     * @param paramValue 字段值
     * @param extInfo ExtInfo
     */
    public void appendExtInfo(String paramKey, String paramValue, ExtInfo extInfo) {
        // Known keys fill dedicated ExtInfo fields, and any other key goes into the custom
        // annotation map.
        switch (paramKey) {
            case "opsStatus":
                extInfo.setOpsStatus(paramValue);
                break;
            case "errCode":
                extInfo.setErrCode(paramValue);
                break;
            case "errDesc":
                extInfo.setErrDesc(paramValue);
                break;
            case "className":
                extInfo.setClassName(paramValue);
                break;
            case "methodName":
                extInfo.setMethod(paramValue);
                break;
            case "lineNum":
                // A non-numeric lineNum makes Integer.parseInt throw NumberFormatException to the
                // caller.
                extInfo.setLineNum(Integer.parseInt(paramValue));
                break;
            case "threadName":
                extInfo.setThreadName(paramValue);
                break;
            default:
                appendExtCustom(paramKey, paramValue, extInfo);
                break;
        }
    }

    private void appendExtCustom(String paramKey, String paramValue, ExtInfo extInfo) {
        HashMap<String, String> extInfoCustom = extInfo.getAnnotationMap();
        if (null == extInfoCustom) {
            extInfoCustom = new HashMap<>();
            extInfo.setAnnotationMap(extInfoCustom);
        }
        // The map is created on first use, and a repeated key replaces the earlier value.
        extInfoCustom.put(paramKey, paramValue);
    }

    /**
     * 获取协议类型
     *
     * @param proto 协议
     * @return short
     */
    protected short getProtocolType(String proto) {
        // Matching ignores case, so "HTTPS" gives 1. proto must not be null, and unrecognised
        // names give 0.
        if ("http".equals(proto.toLowerCase(Locale.ENGLISH))
                || "https".equals(proto.toLowerCase(Locale.ENGLISH))) {
            return 1;
        }

        if ("redis".equals(proto.toLowerCase(Locale.ENGLISH))) {
            return 2;
        }

        if ("mysql".equals(proto.toLowerCase(Locale.ENGLISH))) {
            return 3;
        }

        if ("jdbc".equals(proto.toLowerCase(Locale.ENGLISH))) {
            return 4;
        }

        if ("tcp".equals(proto.toLowerCase(Locale.ENGLISH))) {
            return 5;
        }

        return 0;
    }

    /**
     * 设置业务类型到当前上下文
     *
     * @param context Context
     */
    protected void setBusiness(TrackerContext context) {
        // A missing business value leaves the context untouched, while a decode failure stores the
        // empty string.
        if (context.getTraceBusiness() == null) {
            return;
        }
        String business = "";
        try {
            // The incoming value is URL-encoded. For example, "order%20pay" is stored as "order
            // pay".
            business = URLDecoder.decode(context.getTraceBusiness(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            business = "";
        }
        ctxExchange.setTraceBusiness(business);
    }

    /**
     * 是否数据上报
     *
     * @param url   url
     * @param appName 应用名
     * @return boolean
     */
    protected boolean isSampling(String url, String appName) {
        // Traces that come from a browser are always sampled, skipping both the URL check and the
        // sampling policy.
        if (browserFlag) {
            isSample = true;
            return true;
        }
        if (isRootSpan()) {   // 根span经过采样策略和uri判断
            // A root span needs the URL to pass isGenerateSpan and the per-application policy. For
            // example, a URL that passes isGenerateSpan but is rejected by the policy is not
            // sampled.
            isSample = TalcMgr.getInstance().isGenerateSpan(url) && TalcMgr.getInstance().isSample(appName, url);
        } else {  // 非根span不经过采样策略,只判断上一个span的采样标记和本span的URI
            // A child span inherits the caller's decision. It is sampled only if the incoming
            // sampling flag was true and isGenerateSpan accepts the URL.
            isSample = ctxExchange.getSampling() && TalcMgr.getInstance().isGenerateSpan(url);
        }
        return isSample;
    }

    /**
     * 不在白名单的URL的Get方法不采样
     *
     * @param url URI
     * @return boolean
     */
    protected boolean iswhiteUrl(String url) {
        // The result is stored as well as returned, so whiteUrl keeps the answer for the last URL
        // checked.
        whiteUrl = TalcMgr.getInstance().isGenerateSpan(url);
        return whiteUrl;
    }

    /**
     * 从浏览器进入的追踪
     */
    @Override
    public void setFromBrowser() {
        browserFlag = true;
    }

    /**
     * 异常处理，清理上下文
     */
    protected void cleanContext() {
        // This resets the calling thread's context, not this tracker's ctxExchange. Because it
        // uses clean, the ids become 0 rather than the -99 initial value.
        TalcThreadCtxExchange ctx = TalcMgr.getInstance().getThreadLocal().get();
        if (ctx != null) {
            ctx.clean();
        }

        Context.removeAll();
    }

    /**
     * 清除资源
     */
    protected void clean() {
        if (tData != null) {
            tData = null;
        }

        if (slaItem != null) {
            slaItem = null;
        }

        // whiteUrl, slaName and ctxExchange keep their values here. Only the span, the SLA item
        // and the three flags are reset.
        isAsync = false;
        isSample = false;
        browserFlag = false;
    }
}
