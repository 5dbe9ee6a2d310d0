/*
 * Client-side tracker for outgoing calls that works in one of two modes, chosen on every call by
 * WoodpeckerTrackerFactory.enableTracker(). When that switch is on, begin marks automated calls
 * and request sampling in the thread's Context and hands begin, end and extra info to a
 * CltTrackerImplAdapter. When it is off, the TALC path fills ctxExchange from the caller's
 * TrackerContext or from the thread-local exchange, builds a SpanData in tData and saves it at
 * end. In TALC mode end saves the span, calls clean() and returns the object to the pool through
 * TrackerFactory.releaseCltTracker, so the instance must not be used after end. Every public
 * method catches Throwable and logs it rather than rethrowing.
 */
package com.huawei.talc.impl;

import com.huawei.bsp.deploy.util.SystemUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.talc.api.AppPoint;
import com.huawei.talc.api.TrackerContext;
import com.huawei.talc.api.TrackerFactory;
import com.huawei.talc.bean.WoodpeckerAdd;
import com.huawei.talc.config.TalcConfigure;
import com.huawei.talc.constant.MiddlewareType;
import com.huawei.talc.save.IDFactory;
import com.huawei.talc.woodpecker.model.Context;
import com.huawei.talc.woodpecker.talc.ParseFeatureConfig;
import com.huawei.talc.woodpecker.talc.WoodpeckerTrackerFactory;
import com.huawei.talc.woodpecker.util.Constant;
import com.huawei.talc.woodpecker.util.LogUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 客户端埋点接口实现
 */
public final class CltTrackerImpl extends TrackerImpl {

    private static final OssLog LOGGER = OssLogFactory.getLogger(CltTrackerImpl.class);

    /**
     * The adapter does the Woodpecker-mode recording, while this class decides when to call it.
     */
    private CltTrackerImplAdapter cltTrackerImplAdapter =
        new CltTrackerImplAdapter();
    /**
     * underlying implementation
     *
     * @param paramTrackerContext Tracker上下文
     * @param apppoint APP Tracker定位器
     * @param protocol 编码格式
     * @param path 服务路径
     * @param paramString 调用参数
     */
    @Override
    public void begin(final TrackerContext paramTrackerContext, final AppPoint apppoint,
                      final String protocol, final String path, final String paramString) {
        // The five-argument form has no separate URL, so the path is also passed on as the url.
        final String url = path;
        begin(paramTrackerContext, apppoint, protocol, path, url, paramString);
    }

    /**
     * underlying implementation
     *
     * @param paramTrackerContext Tracker上下文
     * @param apppoint APP Tracker定位器
     * @param protocol 编码格式
     * @param path 服务路径
     * @param paramString 调用参数
     * @param middlewareType 中间件类型
     */
    @Override
    public void begin(final TrackerContext paramTrackerContext, final AppPoint apppoint,
                      final String protocol, final String path,
                      final String url, final String paramString,
                      final MiddlewareType middlewareType) {
        // A missing middleware type means no tracking at all; the call is not treated as a plain
        // begin.
        if (null == middlewareType) {
            return;
        }
        // Only REDIS is traced, and only when the Redis tracker switch is on; DATA_BASE and any
        // other type reach default and record nothing.
        switch (middlewareType) {
            case REDIS:
                if (WoodpeckerTrackerFactory.enableRedisTracker()) {
                    begin(paramTrackerContext, apppoint, protocol, path, url, paramString);
                }
                break;
            default:
                break;
        }
    }

    /**
     * underlying implementation
     *
     * @param paramTrackerContext Tracker上下文
     * @param apppoint APP Tracker定位器
     * @param protocol 编码格式
     * @param path 服务路径
     * @param url 服务路径应用
     * @param paramString 调用参数
     */
    @Override
    public void begin(final TrackerContext paramTrackerContext, final AppPoint apppoint,
                            final String protocol, final String path, final String url,
                            final String paramString) {
        try {
            if (WoodpeckerTrackerFactory.enableTracker()) {
                // 判断是否自动化调用
                if (isAutoTask(url, paramString)) {
                    // An automated call starts a fresh trace: one new ID serves as both trace ID
                    // and span ID, and sampling is forced to "1".
                    String traceId = String.valueOf(IDFactory.generateTraceID());
                    Context.addTraceID(traceId);
                    Context.addSpanID(traceId);
                    Context.addSampling("1");
                    Context.set("IsAutoTask", "true");
                }

                // 请求采样
                if (paramTrackerContext.getSampling()) {
                    Context.addRequestSampling("1");
                }

                // 是否有效url
                if (iswhiteUrl(path) && WoodpeckerTrackerFactory.isSampling()) {
                    cltTrackerImplAdapter.begin(
                        paramTrackerContext, apppoint, protocol, path, url, paramString);
                }

            } else {
                // 兼容TALC
                talcBegin(paramTrackerContext, apppoint, protocol, path, url, paramString);
            }
        } catch (Throwable e) {
            // Only the exception message is logged, and the error is swallowed so the caller's
            // request goes on.
            LOGGER.error("client tracker begin is failed, url is {}, "
                + "exception message is {}", url, e.getMessage());
        }
    }

    /**
     * 判断是否是自动化调用
     * @param url URL
     * @param paramString 参数
     * @return 是否自动化调用
     */
    private boolean isAutoTask(final String url, final String paramString) {
        String className = "";
        String methodName = "";
        // The Exception is created only to read the current call stack; the frame just after
        // HttpRest is taken as its caller.
        StackTraceElement[] stackTrace = new Exception().getStackTrace();
        // The loop does not stop at the first match, so the outermost HttpRest frame wins; for
        // frames [..., HttpRest, MyJob.run] the result is className MyJob and methodName run.
        for (int i = 0; i < stackTrace.length; i++) {
            if (stackTrace[i].getClassName().equals("com.huawei.bsp.roa.util.restclient.HttpRest")) {
                className = stackTrace[i + 1].getClassName();
                methodName = stackTrace[i + 1].getMethodName();
            }
        }

        // The lookup key is "AutoTask-" + app name + "-" + url; for app orders and url /v1/run it
        // is AutoTask-orders-/v1/run.
        if (LogUtils.isLocalSpan()
            && !StringUtils.isEmpty(className) && !StringUtils.isEmpty(methodName)) {
            String serviceName = Constant.SYSTEM_ENV_VAR_IMPL.getAppName();
            serviceName = "AutoTask-" + serviceName + "-" + url;

            String featureId = ParseFeatureConfig.getFeatureIdByUri(serviceName, paramString);
            // Any non-empty feature ID marks the call as automated.
            if (featureId != null && !"".equals(featureId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Legacy TALC begin: it fills ctxExchange, applies the sampling rules, builds tData and writes
     * the resulting IDs back into the caller's context.
     */
    private void talcBegin(final TrackerContext paramTrackerContext, final AppPoint apppoint,
                           final String protocol, final String path, final String url,
                           final String paramString) {
        // With TALC disabled nothing is touched, and end returns early under the same check.
        if (!TalcConfigure.getInstance().isTalcEnable()) {
            return;
        }
        // A null context marks the tracker as unsampled, so end releases it without saving
        // anything.
        if (paramTrackerContext == null) {
            this.isSample = false;
            return;
        }

        // The incoming context is used only when both the trace ID and the parent ID are a signed
        // decimal of up to 20 digits; an empty or null ID fails.
        final ParamChecker checker = new ParamChecker()
            .regexCheck(paramTrackerContext.getTraceID(), RegexConstants.REG_TRACEID)
            .regexCheck(paramTrackerContext.getParentID(), RegexConstants.REG_PARENTID);
        if (checker.isOk()) {
            // The regex limits only the digit count: 99999999999999999999 passes it but is larger
            // than Long.MAX_VALUE, so parseLong throws and begin's catch logs the error.
            this.ctxExchange.setTraceID(Long.parseLong(paramTrackerContext.getTraceID()));
            this.ctxExchange.setParentID(Long.parseLong(paramTrackerContext.getParentID()));
            this.ctxExchange.setSampling(paramTrackerContext.getSampling());
            this.ctxExchange.setSolutionVersion(paramTrackerContext.getSolutionVersion());
            this.ctxExchange.setSolutionOrg(paramTrackerContext.getSolutionOrg());
            this.ctxExchange.setTraceBizID(paramTrackerContext.getTraceBizID());
            this.ctxExchange.setRefTraceId(paramTrackerContext.getRefTraceId());
        } else {
            // Otherwise the IDs come from the thread-local exchange held by TalcMgr, and the
            // solution version falls back to Context's value when the thread-local one is empty.
            TalcThreadCtxExchange talc;
            talc = TalcMgr.getInstance().getThreadLocal().get();
            this.ctxExchange.setTraceID(talc.getTraceID());
            this.ctxExchange.setParentID(talc.getParentID());
            this.ctxExchange.setSampling(talc.getSampling());
            this.ctxExchange.setSolutionVersion(StringUtils.isEmpty(talc.getSolutionVersion())
                ? Context.getSolutionVersion() : talc.getSolutionVersion());
            this.ctxExchange.setSolutionOrg(talc.getSolutionOrg());
            this.ctxExchange.setTraceBizID(talc.getTraceBizID());
            this.ctxExchange.setRefTraceId(talc.getRefTraceId());

            //put trace into paramTrackerContext
            paramTrackerContext.setSolutionVersion(this.ctxExchange.getSolutionVersion());
            paramTrackerContext.setSolutionOrg(this.ctxExchange.getSolutionOrg());
            paramTrackerContext.setTraceBizID(this.ctxExchange.getTraceBizID());
            paramTrackerContext.setRefTraceId(this.ctxExchange.getRefTraceId());
        }

        //采样规则判断
        if (!isSampling(path, apppoint.getAppName())) {
            cleanContext(paramTrackerContext);
            return;
        }

        setBusiness(paramTrackerContext);

        // init Tracker Data
        initTDate(apppoint, path, protocol, paramString, url);

        // Copies this span's IDs into the caller's context, with the span's own ID going into
        // SpanID.
        paramTrackerContext.setSampling(this.isSample);
        paramTrackerContext.setTraceID(String.valueOf(this.tData.getTraceId()));
        paramTrackerContext.setSpanID(String.valueOf(this.tData.getId()));
        paramTrackerContext.setParentID(String.valueOf(this.tData.getParentId()));
        paramTrackerContext.setSolutionVersion(this.tData.getSolutionVersion());
    }

    /**
     * Fills tData for a new client span, reusing the SpanData the tracker already holds when there
     * is one.
     */
    private void initTDate(final AppPoint apppoint, final String path,
                           final String protocol, final String paramString,
                           final String url) {
        if (this.tData == null) {
            this.tData = new SpanData(true);
        }
        this.tData.setAsync(this.isAsync);

        // A root span uses one new ID as both trace ID and span ID, with parent 0; otherwise the
        // trace and parent IDs come from ctxExchange and only the span ID is new.
        if (isRootSpan()) {
            final long rootSpanId = IDFactory.generateTraceID();
            this.tData.setTraceId(rootSpanId);
            this.tData.setId(rootSpanId);
            this.tData.setParentId(0L);
        } else {
            this.tData.setTraceId(this.ctxExchange.getTraceID());
            this.tData.setParentId(this.ctxExchange.getParentID());
            this.tData.setId(IDFactory.generateSpanID());
        }
        // nanoTime gives only an ordering value, not a clock time; the begin time comes from
        // currentTimeMillis below.
        this.tData.setSeqno(System.nanoTime());
        this.tData.setName(getName(apppoint.getAppName(), apppoint.getProcessName(), path));
        // Environment variables take precedence over the AppPoint address, and an empty value
        // counts as unset.
        final String runningServerIp = SystemUtil.getenv("RUNNING_SERVER_IP");
        if (runningServerIp != null && !runningServerIp.isEmpty()) {
            this.tData.setIp(runningServerIp);
        } else {
            this.tData.setIp(apppoint.getMessageIP());
        }
        final String runningServerPort = SystemUtil.getenv("RUNNING_SERVER_PORT");
        if (runningServerPort != null && !runningServerPort.isEmpty()) {
            // A non-numeric RUNNING_SERVER_PORT throws NumberFormatException, which is caught and
            // logged by begin.
            this.tData.setPort(Integer.parseInt(runningServerPort));
        } else {
            this.tData.setPort(apppoint.getMessagePort());
        }
        this.tData.setBegin(System.currentTimeMillis());
        this.tData.setType(getProtocolType(protocol));
        this.tData.setAppend(paramString);

        final String envName = getEnvName();
        final String stageName = getStageName();
        // Empty names are skipped, which leaves whatever tData already holds in those fields.
        if (null != envName && !envName.isEmpty()) {
            this.tData.setEnv(envName);
        }
        if (null != stageName && !stageName.isEmpty()) {
            this.tData.setStage(stageName);
        }
        this.tData.setBusiness(this.ctxExchange.getTraceBusiness());
        this.tData.setRefTraceId(this.ctxExchange.getRefTraceId());
        this.tData.setSolutionVersion(this.ctxExchange.getSolutionVersion());

        // The path field gets the url, while the span name above was built from the path argument.
        this.tData.setPath(url);
    }

    /**
     * underlying implementation
     *
     * @param paramBoolean 执行结果
     */
    @Override
    public void end(final boolean paramBoolean) {
        // Result code 0 is used when none is given.
        this.end(paramBoolean, 0);
    }

    /**
     * Used when sampling rejects a call; the IDs become the string "0", not null or empty.
     */
    protected void cleanContext(final TrackerContext paramTrackerContext) {
        paramTrackerContext.setTraceID("0");
        paramTrackerContext.setSpanID("0");
        paramTrackerContext.setParentID("0");
        paramTrackerContext.setSampling(false);
    }

    protected String getEnvName() {
        return TalcConfigure.getInstance().getEnvName();
    }

    protected String getStageName() {
        return TalcConfigure.getInstance().getStageName();
    }

    /**
     * underlying implementation
     *
     * @param paramBoolean 执行结果
     * @param paramInt 结果码
     */
    @Override
    public void end(final boolean paramBoolean, final int paramInt) {
        try {
            // The three-argument end calls back into this method only when the switch is off, so
            // the two do not loop into each other as long as the switch keeps its value.
            if (WoodpeckerTrackerFactory.enableTracker()) {
                end(paramBoolean, paramInt, WoodpeckerAdd.builder().build());
            } else {
                //兼容TALC
                if (!TalcConfigure.getInstance().isTalcEnable()) {
                    return;
                }
                // An unsampled tracker is cleaned and returned to the pool without saving.
                if (!this.isSample) {
                    clean();
                    //释放Tracker对象到对象池
                    TrackerFactory.releaseCltTracker(this);
                    return;
                }
                // The span is saved from tData before clean() and before the object goes back to
                // the pool.
                this.tData.setEnd(System.currentTimeMillis());
                this.tData.setResult(paramBoolean);
                this.tData.setResultCode(paramInt);

                TalcMgr.getInstance().saveSpan(this.tData);
                clean();
                TrackerFactory.releaseCltTracker(this);
            }
        } catch (Throwable e) {
            LOGGER.error("client tracker end is failed," +
                " exception message is {}", e.getMessage());
        }
    }

    /**
     * underlying implementation
     *
     * @param paramBoolean 执行结果
     * @param paramInt 结果码
     * @param woodpeckerAdd 结果结束类
     */
    @Override
    public void end(final boolean paramBoolean, final int paramInt,
                    final WoodpeckerAdd woodpeckerAdd) {
        try {
            if (WoodpeckerTrackerFactory.enableTracker()) {
                // Only calls that have whiteUrl set and pass the sampling check are ended; the
                // flag is then cleared, so a second end is skipped until it is set again.
                if (this.whiteUrl && WoodpeckerTrackerFactory.isSampling()) {
                    this.cltTrackerImplAdapter.end(paramBoolean, paramInt, woodpeckerAdd);
                    this.whiteUrl = false;
                }
            } else {
                //兼容TALC
                end(paramBoolean, paramInt);
            }
        } catch (Throwable e) {
            LOGGER.error("client tracker end is failed, spanId is {}, "
                    + "exception message is {}",
                woodpeckerAdd == null ? "null" : woodpeckerAdd.getSpanId(), e.getMessage());
            // In TALC mode a failure still cleans and releases the tracker, so the pooled object
            // is not left holding this span.
            if (!WoodpeckerTrackerFactory.enableTracker()) {
                this.clean();
                TrackerFactory.releaseCltTracker(this);
            }
        }
    }

    /**
     * underlying implementation
     *
     * @param paramString 键
     * @param paramObject 值
     */
    @Override
    public void appendExtInfo(final String paramString, final Object paramObject) {
        try {
            // In Woodpecker mode extra info is kept only under the same whiteUrl and sampling
            // condition as end; in TALC mode the base class stores it.
            if (WoodpeckerTrackerFactory.enableTracker()) {
                if (this.whiteUrl && WoodpeckerTrackerFactory.isSampling()) {
                    this.cltTrackerImplAdapter.appendExtInfo(paramString, paramObject);
                }
            } else {
                //兼容TALC
                super.appendExtInfo(paramString, paramObject);
            }
        } catch (Throwable e) {
            LOGGER.error("append ext info failed, exception message is {}", e.getMessage());
        }
    }
}
