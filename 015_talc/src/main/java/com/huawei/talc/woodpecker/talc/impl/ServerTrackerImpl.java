/*
 * Records the span of an incoming request. begin runs the feature-ID and black/white-list check,
 * builds a SpanLog from the begin input, and stores it in Context. Span ID, parent, trace ID and
 * names come from the input when present and otherwise from Context or the system environment.
 * ClientTrackerImpl appends sub-spans to that stored log. end needs the stored log: it removes it
 * from Context, sets finish time, HTTP code and a trace result, sends it through LogUtils, and
 * returns this tracker to the tracker manager. appendExtInfo replaces the stored log's extension
 * info with a status, error data and the caller's location, and setParentIdForAsyn rewrites its
 * parent ID.
 */
package com.huawei.talc.woodpecker.talc.impl;

import com.huawei.bsp.deploy.util.SystemUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.talc.api.AppPoint;
import com.huawei.talc.api.TrackerContext;
import com.huawei.talc.woodpecker.model.Context;
import com.huawei.talc.woodpecker.model.ExtInfo;
import com.huawei.talc.woodpecker.model.OpsStatus;
import com.huawei.talc.woodpecker.model.SpanLog;
import com.huawei.talc.woodpecker.model.TrackerBeginInput;
import com.huawei.talc.woodpecker.model.TrackerEndInput;
import com.huawei.talc.woodpecker.talc.WoodpeckerBusiness;
import com.huawei.talc.woodpecker.talc.WoodpeckerTracker;
import com.huawei.talc.woodpecker.talc.WoodpeckerTrackerFactory;
import com.huawei.talc.woodpecker.util.Constant;
import com.huawei.talc.woodpecker.util.LogUtils;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * server端tracker实现类
 */
public class ServerTrackerImpl implements WoodpeckerTracker {
    private static final Logger log = LoggerFactory
            .getLogger(ServerTrackerImpl.class);
    private static final OssLog LOGGER = OssLogFactory.getLogger(ServerTrackerImpl.class);

    /**
     * service调用埋点工具tracker的begin方法
     */
    @Override
    public void begin(TrackerBeginInput trackerBeginInput) {
        // Any exception is logged with the current trace IDs; no log is stored, so a later end
        // finds none.
        try {
            if (!WoodpeckerTrackerFactory.enableTracker()
                    || !WoodpeckerTrackerFactory.isSampling()) {
                return;
            }

            // 黑白名单数据处理
            String featureId = WoodpeckerBusiness
                    .checkFeatureIdAndBlackWhiteList(trackerBeginInput);

            // When the check returns "#", begin stops before creating a log. end then logs "no
            // spanLog" and does nothing else.
            if ("#".equals(featureId)) {
                return;
            }

            // 创建spanLog并放入本地线程变量
            SpanLog spanLog = getSpanLog(trackerBeginInput);
            // The feature ID is set after the log is built, and the log is then stored in Context
            // for end and for client trackers.
            spanLog.setFeatureId(featureId);
            Context.setSpanLog(spanLog);
        } catch (Exception e) {
            LOGGER.error(
                    "server WoodpeckerTracker begin is failed, traceId is {}, spanId is {}, "
                            + "parentId is {}, url is {}, exception message is {}",
                    new Object[] {Context.getTraceID(), Context.getSpanID(),
                    Context.getParentID(),
                    trackerBeginInput == null ? "null" : trackerBeginInput
                            .getUrl(), e.getMessage()});
        }
    }

    private SpanLog getSpanLog(TrackerBeginInput trackerBeginInput) {
        SpanLog spanLog = SpanLog.builder().build();
        TrackerContext trackerContext = trackerBeginInput.getTrackerContext();
        String spanId = "";
        String parentId = "";
        if (trackerContext != null) {
            spanId = trackerContext.getSpanID();
            parentId = trackerContext.getParentID();
        }
        // The tracker context's span ID wins; if it is null or empty, the Context span ID is used.
        spanLog.setId(StringUtils.isEmpty(spanId) ? Context.getSpanID()
                : spanId);
        // parentSpanId为空时取上下文中的父ID，仍为null则设置为"0"

        if (StringUtils.isEmpty(parentId)) {
            // Example: no tracker context and a null Context parent gives "0", which
            // setIsRootSpan4SpanLog then marks as a root.
            parentId = null == Context.getParentID() ? "0" : Context
                    .getParentID();
        }
        spanLog.setParentSpan(parentId);

        // Root status is decided from the parent ID after its fallbacks have been applied.
        setIsRootSpan4SpanLog(parentId, spanLog);

        // 设置方法扩展信息
        ExtInfo extInfo = trackerBeginInput.getExtInfo();
        // Extension info that reports only success is dropped here, so the log carries it only
        // when there is something to show.
        spanLog.setExtInfo(filteringExtInfo(extInfo));
        // 读取业务进程名称、服务名称
        setAppPointInfo(trackerBeginInput, spanLog);

        setTraceId4SpanLog(trackerBeginInput, spanLog);

        spanLog.setUrl(trackerBeginInput.getUrl());
        spanLog.setSr(LogUtils.getUTCTime());
        spanLog.setNodeId(Constant.SYSTEM_ENV_VAR_IMPL.getNodeId());
        // The product name is read from the TENANT_NAME environment variable.
        spanLog.setProductName(SystemUtil.getenv("TENANT_NAME"));

        // Each log starts with a new, empty CopyOnWriteArrayList, which tolerates
        // ClientTrackerImpl appending while the list is being read.
        spanLog.setSubSpan(new CopyOnWriteArrayList<>());

        spanLog.setMethod(trackerBeginInput.getMethod());
        // These async and reference IDs are copied from Context as they stand, and may be null.
        spanLog.setReferenceId(Context.getReferenceID());
        spanLog.setRelatedId(Context.getRelatedId());
        spanLog.setOperationId(Context.getOperationId());
        spanLog.setRefTraceId(Context.getRefTraceId());

        return spanLog;
    }

    /**
     * Each of the process name and service name comes first from the input's AppPoint, then from
     * Context, then from the system environment.
     */
    private void setAppPointInfo(TrackerBeginInput trackerBeginInput,
            SpanLog spanLog) {
        AppPoint appPoint = trackerBeginInput.getAppPoint();
        String processId = "";
        String serviceName = "";
        if (appPoint != null) {
            processId = appPoint.getProcessName();
            serviceName = appPoint.getAppName();
        }
        if (StringUtils.isEmpty(processId)) {
            processId = StringUtils.isEmpty(Context.getProcessName()) ? Constant.SYSTEM_ENV_VAR_IMPL
                    .getProcessName() : Context.getProcessName();
        }
        spanLog.setProcessId(processId);
        if (StringUtils.isEmpty(serviceName)) {
            serviceName = StringUtils.isEmpty(Context.getAppName()) ? Constant.SYSTEM_ENV_VAR_IMPL
                    .getAppName() : Context.getAppName();
        }
        spanLog.setServiceName(serviceName);
    }

    private ExtInfo filteringExtInfo(ExtInfo extInfo) {
        // Returns null when the status is "0" or "" and the error code is "". For example, status
        // "0" with code "" is dropped, while status "0" with code "E1" is kept. A null status or
        // null code also keeps the info, because equalsIgnoreCase(null) is false.
        String successStatus = "0";

		if (extInfo == null ) {
			return null;
		}
		if ((successStatus.equalsIgnoreCase(extInfo.getOpsStatus()) || "".equalsIgnoreCase(extInfo.getOpsStatus()) )
				&& "".equalsIgnoreCase(extInfo.getErrCode())) {
			return null;
		}

        return extInfo;
    }

    /**
     * 设置是否为调用链起点：异步场景或父SpanId为"0"时为起点
     * 
     * @param parentId
     *            父SpanlogId
     * @param spanLog
     *            日志对象
     */
    private void setIsRootSpan4SpanLog(String parentId, SpanLog spanLog) {
        // A non-empty reference ID makes the log a root whatever its parent is.
        if (StringUtils.isNotEmpty(Context.getReferenceID())) {
            // 异步场景
            spanLog.setIsRootSpan(String.valueOf(true));
        } else {
            spanLog.setIsRootSpan(String.valueOf("0".equals(parentId)));
        }
    }

    /**
     * 设置traceId到SpanLog
     * 
     * @param trackerBeginInput
     *            埋点输入参数对象
     * @param spanLog
     *            日志对象
     */
    private void setTraceId4SpanLog(TrackerBeginInput trackerBeginInput,
            SpanLog spanLog) {
        // For method "asyn", the trace ID is the Context reference ID. Otherwise it is the tracker
        // context's trace ID, falling back to the Context trace ID when that is null or empty.
        if ("asyn".equals(trackerBeginInput.getMethod())) {
            spanLog.setTraceId(Context.getReferenceID());
        } else {
            TrackerContext trackerContext = trackerBeginInput
                    .getTrackerContext();
            String traceId = "";
            if (trackerContext != null) {
                traceId = trackerContext.getTraceID();
            }
            spanLog.setTraceId(StringUtils.isEmpty(traceId) ? Context
                    .getTraceID() : traceId);
        }

    }

    /**
     * service调用埋点的end工具
     * 
     * @param trackerEndInput
     *            埋点信息结束输入参数对象 1. 获取上下文的spanLog 1.1 spanLog为空时，不异常终止 2. 填充结束时间、调用结果
     *            3. 发送spanLog并释放ServerTracker
     */
    @Override
    public void end(TrackerEndInput trackerEndInput) {
        // Any exception is logged, and the catch block still removes the span from Context and
        // releases this tracker.
        try {
            if (!WoodpeckerTrackerFactory.enableTracker()
                    || !WoodpeckerTrackerFactory.isSampling()) {
                return;
            }

            // 获取当前spanLog
            SpanLog spanLog = Context.getSpanLog();
            // A missing log only logs an error, so end called after a skipped begin does not
            // throw.
            if (spanLog == null) {
                LOGGER.error("no spanLog, ServerTrackerImpl end failed.");
                return;
            }
            // 清理上下文
            Context.removeSpan();
            // 设置服务器端span结束等各项属性
            int traceResult = 0;
            // Context is cleared before the log is filled and sent, so the log is removed even if
            // a later step throws.
            spanLog.setSs(LogUtils.getUTCTime());
            spanLog.setHttpCode(trackerEndInput.getHttpCode());
            // A 5 set earlier, for example by ClientTrackerImpl.end, is kept unchanged.
            if (spanLog.getTraceResult() == 5) {
                traceResult = 5;
            } else {
                if ("true".equalsIgnoreCase(spanLog.getIsRootSpan())
                        && spanLog.getHttpCode() != 200) {
                    traceResult = 5;
                }

                ExtInfo extInfo = trackerEndInput.getExtInfo();
                if (extInfo != null && traceResult == 0) {
                    // The result is computed from the end input's extension info only while it is
                    // still 0; without that info the result stays 0.
                    traceResult = LogUtils.calculateTraceResult(extInfo.getOpsStatus(), extInfo.getErrCode());
                }

            }

            spanLog.setTraceResult(traceResult);

            // The log is sent before the tracker is released; if sending throws, the catch block
            // releases it instead.
            LogUtils.sendSpanLog(spanLog);

            // 释放资源
            WoodpeckerTrackerFactory.getTrackerManager()
                    .releaseServerTracker(this);
        } catch (Exception e) {
            LOGGER.error(
                    "server WoodpeckerTracker end is failed, traceId is {}, spanId is {}, "
                            + "parentId is {}, exception message is {}",
                    new Object[] {Context.getTraceID(), Context.getSpanID(),
                    Context.getParentID(), e.getMessage()});

            // 释放资源
            Context.removeSpan();
            WoodpeckerTrackerFactory.getTrackerManager()
                    .releaseServerTracker(this);
        }
    }

    @Override
    public void setParentIdForAsyn(String parentId) {
        if (!WoodpeckerTrackerFactory.enableTracker()
                || !WoodpeckerTrackerFactory.isSampling()) {
            return;
        }

        SpanLog spanLog = Context.getSpanLog();
        // The error text names end, but it is logged from setParentIdForAsyn.
        if (spanLog == null) {
            LOGGER.error("no spanLog, ServerTrackerImpl end failed.");
            return;
        }

        // 重新设置当前spanLog的父SpanId
        spanLog.setParentSpan(parentId);
    }

    @Override
    public void appendExtInfo(OpsStatus opsStatus, String errCode,
            String errDesc, HashMap<String, String> annotationMap) {
        // Unlike begin and end, this method does not check whether tracking and sampling are
        // enabled.
        SpanLog spanLog = Context.getSpanLog();
        if (spanLog == null) {
            LOGGER.error("no spanLog, append ExtInfo failed.");
            return;
        }

		// The status is stored as the decimal string of the OpsStatus code, the same form
		// filteringExtInfo compares with "0".
		ExtInfo extInfo = ExtInfo.builder().opsStatus(String.valueOf(opsStatus.getCode())).errCode(errCode)
				.errDesc(errDesc).annotationMap(annotationMap).build();

        // 取异常抛出时当前线程的线程名、方法名、行号，放到extInfo中
        appendLocationInfo(extInfo);
        // Any extension info set by begin is replaced outright, not merged.
        Context.getSpanLog().setExtInfo(extInfo);
    }

    private void appendLocationInfo(ExtInfo extInfo) {
        // 取异常抛出时当前线程的线程名、方法名、行号，放到extInfo中
        Thread currentThread = Thread.currentThread();
        if (currentThread == null) {
            LOGGER.error("get currentThread failed, can't append threadName and methodName and lineNum.");
            return;
        }

        // 获取线程名
        String threadName = currentThread.getName();
        extInfo.setThreadName(threadName);

        // 获取方法名和行号
        StackTraceElement[] stackElements = currentThread.getStackTrace();
        // At least five frames are needed for the index below; with fewer, only the thread name is
        // set.
        if (stackElements == null || stackElements.length <= 4) {
            return;
        }

        // On a JVM that puts getStackTrace itself at index 0, frame 1 is this method, 2 is
        // appendExtInfo, 3 is its caller and 4 is the method that called that caller.
        StackTraceElement stackElement = stackElements[4];
        String methodName = stackElement.getMethodName();
        String className = stackElement.getClassName();
		int lineNum = stackElement.getLineNumber();
        extInfo.setClassName(className);
		extInfo.setLineNum(Integer.valueOf(lineNum));
        extInfo.setMethod(methodName);
    }
}
