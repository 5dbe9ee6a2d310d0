/*
 * Server-side entry tracker: begin and end bracket one incoming request, and appendExtInfo
 * attaches data between them. When the woodpecker tracker is enabled, each call is forwarded to a
 * per-instance SrvTrackerImplAdapter and the talc path is skipped. Otherwise begin records an SLA
 * start and loads the incoming trace IDs into ctxExchange. It then decides sampling and, if the
 * request is sampled, fills tData and publishes its IDs to the thread context so later spans on
 * the thread become its children. end then completes the SLA item, saves tData through TalcMgr
 * when sampled, clears state and returns the instance to TrackerFactory, so begin must run before
 * end on the same instance.
 */
package com.huawei.talc.impl;

import com.huawei.bsp.deploy.util.SystemUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.talc.api.AppPoint;
import com.huawei.talc.api.TrackerContext;
import com.huawei.talc.api.TrackerFactory;
import com.huawei.talc.bean.SLAItem;
import com.huawei.talc.bean.WoodpeckerAdd;
import com.huawei.talc.config.TalcConfigure;
import com.huawei.talc.constant.MiddlewareType;
import com.huawei.talc.save.IDFactory;
import com.huawei.talc.woodpecker.model.Context;
import com.huawei.talc.woodpecker.talc.WoodpeckerTrackerFactory;

/**
 * 提供被监控系统埋点交互代码，具体监控实现在此封装
 */
public final class SrvTrackerImpl extends TrackerImpl {
    /**
     * Each tracker owns one adapter; in woodpecker mode begin, end and appendExtInfo are delegated
     * to it instead of using the talc fields.
     */
    private SrvTrackerImplAdapter srvTrackerImplAdapter = new SrvTrackerImplAdapter();

    private static final OssLog LOGGER = OssLogFactory.getLogger(SrvTrackerImpl.class);

    @Override
    public void begin(TrackerContext context, AppPoint ep, String protocol, String path, String param) {
        // The five-argument form has no separate url, so the path is reused as the url that the
        // six-argument begin logs and passes to the adapter.
        String url = path;
        begin(context, ep, protocol, path, url, param);
    }

    @Override
    public void begin(TrackerContext context, AppPoint ep, String protocol, String path, String url, String param, MiddlewareType middlewareType) {}

    @Override
    public void begin(TrackerContext context, AppPoint ep, String protocol, String path, String url, String param) {
        try {
            // Woodpecker mode replaces the talc path entirely: whatever the whitelist or sampling
            // outcome, the method returns here without touching SLA data or ctxExchange.
            if (WoodpeckerTrackerFactory.enableTracker()) {
                if (context.getSampling()) {
                    // A sampled incoming context is marked on the woodpecker Context even when the
                    // path is not forwarded to the adapter.
                    Context.addRequestSampling("1");
                }
                if (iswhiteUrl(path) && WoodpeckerTrackerFactory.isSampling()) {
                    srvTrackerImplAdapter.begin(context, ep, protocol, path, url, param);
                }
                return;
            }

            // This runs before the talc switch, so SLA timing is collected even when talc tracing
            // is disabled; end records the SLA item under the same rule.
            initSlaItemAndSlaName(ep, path);
            if (!TalcConfigure.getInstance().isTalcEnable()) {
                return;
            }

            // With no incoming context nothing is traced; isSample false makes end clean up and
            // release the tracker without saving a span.
            if (context == null) {
                isSample = false;
                return;
            }

            initCtxExchange(context);
            // The thread context gets the solution and business IDs before the sampling decision,
            // so they are present for unsampled requests too.
            TalcThreadCtxExchange ctx = TalcMgr.getInstance().getThreadLocal().get();
            ctx.setSolutionVersion(ctxExchange.getSolutionVersion());
            ctx.setSolutionOrg(ctxExchange.getSolutionOrg());
            ctx.setTraceBizID(ctxExchange.getTraceBizID());
            ctx.setRefTraceId(ctxExchange.getRefTraceId());

            // 设置当前是否需要采样标记
            if (!isSampling(path, ep.getAppName())) {
                //不采样时将线程上下文中的ID置0
                setThreadLocal(true);
                return;
            }

            //setBusiness数据来源：ThreadLocal，String，browser 取值则需要确定，这个逻辑封装在TrackerContext
            setBusiness(context);
            // Only sampled requests reach here; dotting builds the span and hands its IDs to the
            // thread context.
            dotting(ep, protocol, path, param);

        } catch (Throwable e) { // NOSONAR
            // Every failure, including a non-numeric RUNNING_SERVER_PORT, is logged here and does
            // not propagate to the caller.
            LOGGER.error("server tracker begin is failed, url is {}, exception message is {}",url,e.getMessage());
        }
    }

    /**
     * Fills tData for a sampled request, reusing an existing SpanData if one is present, so every
     * field written here overwrites the previous value.
     */
    private void dotting(AppPoint ep, String protocol, String path, String param) {
        //将搜集信息打包
        if (tData == null) {
            tData = new SpanData(false);
        }
        tData.setAsync(isAsync);
        // A root span gets one freshly generated ID that serves as both trace ID and span ID, with
        // parent 0; otherwise the span joins the caller's trace using the IDs parsed in
        // initCtxExchange.
        if (isRootSpan()) {
            long rootSpanId = IDFactory.generateTraceID();
            tData.setTraceId(rootSpanId);
            tData.setId(rootSpanId);
            tData.setParentId(0);
        } else {
            tData.setTraceId(ctxExchange.getTraceID());
            tData.setParentId(ctxExchange.getParentID());
            tData.setId(ctxExchange.getSpanID());
        }
        tData.setBusiness(ctxExchange.getTraceBusiness());
        tData.setRefTraceId(ctxExchange.getRefTraceId());
        tData.setSolutionVersion(ctxExchange.getSolutionVersion());
        // nanoTime supplies an ordering number, while begin and end use wall-clock milliseconds.
        tData.setSeqno(System.nanoTime());
        tData.setName(getName(ep.getAppName(), ep.getProcessName(), path));
        setIpForTDate(ep);
        setPortForTDate(ep);
        tData.setBegin(System.currentTimeMillis());
        tData.setType(getProtocolType(protocol));
        tData.setAppend(param);
        tData.setPath(path);
        setEnvName();
        setStageName();

        // Publishing the trace ID, with this span's ID as parent, makes spans started later on
        // this thread children of this one.
        setThreadLocal(false);
    }

    /**
     * The SLA name is built from the same getName inputs as the span name, so both identify the
     * request the same way.
     */
    private void initSlaItemAndSlaName(AppPoint ep, String path) {
        if (TalcConfigure.getInstance().isSlaEnable()) {
            if (slaItem == null) {
                slaItem = new SLAItem();
            }
            slaItem.setStartTime(System.currentTimeMillis());
            slaName = getName(ep.getAppName(), ep.getProcessName(), path);
        }

    }

    private void initCtxExchange(TrackerContext context) {
        // Each ID must be an optionally negative decimal of 1 to 20 digits; if any of the three
        // fails, all IDs fall back to the initial state rather than mixing valid and invalid
        // values.
        ParamChecker checker = new ParamChecker()
                .regexCheck(context.getTraceID(), "^-{0,1}[0-9]{1,20}$")
                .regexCheck(context.getParentID(), "^-{0,1}[0-9]{1,20}$")
                .regexCheck(context.getSpanID(), "^-{0,1}[0-9]{1,20}$");

        if (checker.isOk()) {
            ctxExchange.setTraceID(Long.parseLong(context.getTraceID()));
            ctxExchange.setParentID(Long.parseLong(context.getParentID()));
            ctxExchange.setSpanID(Long.parseLong(context.getSpanID()));
            ctxExchange.setSampling(context.getSampling());
            ctxExchange.setSolutionVersion(context.getSolutionVersion());
        } else {
            ctxExchange.set2InitStatus();
        }

        // The solution and business fields are copied whether or not the IDs were valid.
        ctxExchange.setSolutionVersion(context.getSolutionVersion());
        ctxExchange.setSolutionOrg(context.getSolutionOrg());
        ctxExchange.setTraceBizID(context.getTraceBizID());
        ctxExchange.setRefTraceId(context.getRefTraceId());

    }

    private void setIpForTDate(AppPoint ep) {
        // A non-empty RUNNING_SERVER_IP overrides the AppPoint's message IP; an unset or empty
        // value falls back to the AppPoint.
        String runningServerIp = SystemUtil.getenv("RUNNING_SERVER_IP"); // 注释：取容器启动时指定的ip
        if (runningServerIp != null && !runningServerIp.isEmpty()) {
            tData.setIp(runningServerIp);
        } else {
            tData.setIp(ep.getMessageIP());
        }
    }

    private void setPortForTDate(AppPoint ep) {
        String runningServerPort = SystemUtil.getenv("RUNNING_SERVER_PORT");// 注释：取容器启动时指定的port
        if (runningServerPort != null && !runningServerPort.isEmpty()) {
            // The variable must be a decimal integer; otherwise parseInt throws, begin's catch
            // logs it, and the remaining span fields and the thread-context update are skipped.
            tData.setPort(Integer.parseInt(runningServerPort));
        } else {
            tData.setPort(ep.getMessagePort());
        }
    }

    /**
     * 默认不开启http code
     */
    @Override
    public void end(boolean result) {
        // Delegates with result code 0.
        end(result, 0);
    }

    


    /**
     * Set threadLocal
     */
    private void setThreadLocal(boolean noSampleMode) {
        // The object returned by get() is changed in place, so TalcMgr's overridden
        // ThreadLocal.set, which mirrors values into the woodpecker Context, does not run here.
        TalcThreadCtxExchange ctx = TalcMgr.getInstance().getThreadLocal().get();
        if (noSampleMode) {
            // Zero IDs and sampling false are what an unsampled request leaves in the thread
            // context for later calls on this thread.
            ctx.setTraceID(0);
            ctx.setParentID(0);
            ctx.setSpanID(0);
            ctx.setSampling(false);
        } else {
            ctx.setTraceID(tData.getTraceId());
            // This span's own ID becomes the parent ID seen by the next span; the span ID field is
            // left as it was.
            ctx.setParentID(tData.getId());
            ctx.setSampling(isSample);
            ctx.setSolutionVersion(tData.getSolutionVersion());
        }

    }

    /**
     * 环境版本
     */
    private void setEnvName() {
        String envName = TalcConfigure.getInstance().getEnvName();
        // An unset or empty environment name leaves the span's env field untouched.
        if (null != envName && !envName.isEmpty()) {
            tData.setEnv(envName);
        }
    }

    /**
     *灰度环境
     */
    private void setStageName() {
        String stageName = TalcConfigure.getInstance().getStageName();
        // The same rule applies to the stage: only a non-empty configured value is written.
        if (null != stageName && !stageName.isEmpty()) {
            tData.setStage(stageName);
        }
    }

    /**
     * 最终结果 ，包含http code
     */
    @Override
    public void end(boolean result, int resultCode) {
        try{
            // In woodpecker mode only a request that passed the whitelist and sampling checks is
            // ended through the adapter; whiteUrl is then reset so the next request on this
            // instance starts unset.
            if(WoodpeckerTrackerFactory.enableTracker()){
                if(whiteUrl && WoodpeckerTrackerFactory.isSampling())
                {
                    srvTrackerImplAdapter.end(result, resultCode);
                    whiteUrl=false;
                }
                return;
            }

            if (TalcConfigure.getInstance().isSlaEnable()) {
                slaItem.setEndTime(System.currentTimeMillis());
                // The SLA result is the string "0" for success and "1" for failure.
                slaItem.setResult(result ? "0" : "1");
                TalcMgr.getInstance().addSLAItem(slaName, slaItem);
            }
            if (!TalcConfigure.getInstance().isTalcEnable()) {
                return;
            }
            // Unsampled requests are cleaned and released without saving a span.
            if (!isSample) {
                clean();
                TrackerFactory.releaseSrvTracker(this);
                return;
            }
            // With no tData there is nothing to save, and this path returns without cleaning or
            // releasing the tracker.
            if (tData == null) {
                return;
            }
            tData.setEnd(System.currentTimeMillis());
            tData.setResult(result);
            tData.setResultCode(resultCode);
            // The thread context is cleared before the span is queued; saveSpan only enqueues, and
            // the write happens on TalcDataProcessor's sender thread.
            cleanContext();

            TalcMgr.getInstance().saveSpan(tData);
            clean();

            // 释放
            TrackerFactory.releaseSrvTracker(this);
        } catch (Throwable e) { // NOSONAR
            // On failure the talc path still clears context and releases the tracker, so a failed
            // end still returns the instance; woodpecker mode does no cleanup here.
            LOGGER.error("server tracker end is failed, traceId is {}, exception message is {}",tData == null ? "null" : tData.getTraceId(),e.getMessage());
            if (!WoodpeckerTrackerFactory.enableTracker()) {
                cleanContext();
                clean();

                // 释放
                TrackerFactory.releaseSrvTracker(this);
            }
        }

    }

	@Override
	public void end(boolean result, int resultCode, WoodpeckerAdd woodpeckerAdd) {

	}

	@Override
    public void appendExtInfo(String key, Object value){
        try {
            // Extra info follows the same routing as end: woodpecker mode writes it only for
            // whitelisted, sampled requests, and the talc path uses the inherited implementation.
            if(WoodpeckerTrackerFactory.enableTracker()) {
                if (whiteUrl && WoodpeckerTrackerFactory.isSampling()) {
                    srvTrackerImplAdapter.appendExtInfo(key, value);
                }
                return;
            }
            super.appendExtInfo(key,value);
        }catch (Throwable e){ // NOSONAR
            LOGGER.error("append ext info failed, exception message is {}",e.getMessage());
        }
    }
}
