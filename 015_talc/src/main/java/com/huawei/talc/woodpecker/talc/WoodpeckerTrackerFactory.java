/*
 * Static gate that decides whether tracking runs, and carries trace context between threads.
 * Config flags are loaded lazily through config.loadConfig on the first call to getTrackerManager
 * or any enable method. The load is retried on each call until it returns true, and the protected
 * setters are how those flags get filled. enableTracker also checks once for woodpecker resource
 * metadata and loads the feature config once. The per-kind enable methods further require the
 * thread's sampling state. getThreadExchangeInfo and setThreadExchangeInfo copy trace fields from
 * a parent thread into a child thread.
 */
package com.huawei.talc.woodpecker.talc;

import com.huawei.bsp.commonlib.resp.util.ResourceType;
import com.huawei.bsp.deploy.util.AppVersionUtil;
import com.huawei.bsp.deploy.util.SystemUtil;
import com.huawei.talc.woodpecker.model.Context;
import com.huawei.talc.woodpecker.model.OpsStatus;
import com.huawei.talc.woodpecker.model.ThreadExchangeInfo;
import com.huawei.talc.woodpecker.model.TrackerBeginInput;
import com.huawei.talc.woodpecker.model.TrackerEndInput;

import java.util.HashMap;

public class WoodpeckerTrackerFactory {
    /**
     * Filled once by checkWoodpeckerResource and cached through hasCheckWoodpeckerResource.
     */
    private static boolean isWoodpeckerEnableFlag = false;

    private static boolean hasCheckWoodpeckerResource = false;

    private static Config config = new Config();

    /**
     * Stays false while loadConfig returns false, so each guarded call tries again.
     */
    private static boolean isLoadConfig = false;

    private static boolean isLoadFeatureConfig = false;

    private static boolean isEnableTracker = false;

    private static boolean isEnableDBTracker = false;

    private static boolean isEnableRedisTracker = false;

    private static boolean isEnableJaxTracker = false;

    private static boolean isEnableHofsTracker = false;

    private static boolean isEnableWatchTracker = false;

    private static boolean isEnableMqTracker = false;

    private static final String TENANT_NAME = "TENANT_NAME";

    private static final String MANAGER_TENANT_NAME = "manager";

    public static void setIsEnableTracker(boolean isEnableTracker) {
        WoodpeckerTrackerFactory.isEnableTracker = isEnableTracker;
    }

    protected static void setIsEnableDBTracker(boolean isEnableDBTracker) {
        WoodpeckerTrackerFactory.isEnableDBTracker = isEnableDBTracker;
    }

    protected static void setIsEnableRedisTracker(boolean isEnableRedisTracker) {
        WoodpeckerTrackerFactory.isEnableRedisTracker = isEnableRedisTracker;
    }

    protected static void setIsEnableJaxTracker(boolean isEnableJaxTracker) {
        WoodpeckerTrackerFactory.isEnableJaxTracker = isEnableJaxTracker;
    }

    protected static void setIsEnableHofsTracker(boolean isEnableHofsTracker) {
        WoodpeckerTrackerFactory.isEnableHofsTracker = isEnableHofsTracker;
    }

    protected static void setIsEnableWatchTracker(boolean isEnableWatchTracker) {
        WoodpeckerTrackerFactory.isEnableWatchTracker = isEnableWatchTracker;
    }

    protected static void setIsEnableMqTracker(boolean isEnableWatchTracker) {
        WoodpeckerTrackerFactory.isEnableMqTracker = isEnableWatchTracker;
    }

    /**
     * One manager for all threads; each thread's current tracker lives in the manager's
     * ThreadLocal.
     */
    private static final WoodpeckerTrackerManager TRAKER_MGR = new WoodpeckerTrackerManager();

    public static WoodpeckerTrackerManager getTrackerManager() {
        if (!isLoadConfig) {
            isLoadConfig = config.loadConfig();
        }
        return TRAKER_MGR;
    }

    public static boolean enableTracker() {
        try {
            checkWoodpeckerResource();
            if (!isLoadConfig) {
                isLoadConfig = config.loadConfig();
            }
            // The feature config is loaded only once tracking is enabled; while isEnableTracker is
            // false it is tried on later calls.
            if (!isLoadFeatureConfig && isEnableTracker) {
                isLoadFeatureConfig = config.loadFeatureConfig();
            }
        } catch (Exception e) {
            // Any exception marks the feature config as loaded, so it is not attempted again; the
            // checks below still decide the result.
            isLoadFeatureConfig = true;
        }
        // In the "manager" tenant the resource check is ignored and only the config flag counts.
        if (MANAGER_TENANT_NAME.equals(SystemUtil.getenv(TENANT_NAME))) {
            return isEnableTracker;
        }
        return isWoodpeckerEnableFlag && isEnableTracker;
    }

    public static boolean isSampling() {
        // Either the thread's sampling flag or the request's sampling flag equal to "1" counts as
        // sampled.
        return "1".equals(Context.getSampling()) || "1".equals(Context.getRequestSampling());
    }

    private static void checkWoodpeckerResource() {
        if (hasCheckWoodpeckerResource) {
            return;
        }
        // Tracking is allowed only if resource metadata of the WOODPECKER type exists.
        isWoodpeckerEnableFlag = null != AppVersionUtil.getInstance()
                                                       .getResourceMeta(ResourceType.WOODPECKER.getType());
        hasCheckWoodpeckerResource = true;
    }

    public static boolean enableDBTracker() {
        if (!isLoadConfig) {
            isLoadConfig = config.loadConfig();
        }
        // For example, the DB flag true with Context sampling "0" (as set for a rejected URI)
        // returns false.
        return isEnableDBTracker && isSampling();
    }

    public static boolean enableRedisTracker() {
        if (!isLoadConfig) {
            isLoadConfig = config.loadConfig();
        }
        return isEnableRedisTracker && isSampling();
    }

    public static boolean enableJAXTracker() {
        if (!isLoadConfig) {
            isLoadConfig = config.loadConfig();
        }
        return isEnableJaxTracker && isSampling();
    }

    public static boolean enableHofsTracker() {
        if (!isLoadConfig) {
            isLoadConfig = config.loadConfig();
        }
        return isEnableHofsTracker && isSampling();
    }

    public static boolean enableWatchTracker() {
        if (!isLoadConfig) {
            isLoadConfig = config.loadConfig();
        }
        return isEnableWatchTracker && isSampling();
    }

    public static boolean enableMqTracker() {
        if (!isLoadConfig) {
            isLoadConfig = config.loadConfig();
        }
        return isEnableMqTracker && isSampling();
    }

    public static WoodpeckerTracker getCurrentTracker() {
        return TRAKER_MGR.getCurrentTracker();
    }

    public static String getTraceId() {
        return Context.getTraceID();
    }

    public static ThreadExchangeInfo getThreadExchangeInfo() {
        // Run in the parent thread: the current span id is captured as the child's parentId.
        return ThreadExchangeInfo.builder().isSampling(Context.getSampling()).
                                           referenceId(Context.getTraceID()).
                                           parentId(Context.getSpanID()).
                                           solutionVersion(Context.getSolutionVersion()).
                                           relatedId(Context.getRelatedId()).
                                           operationId(Context.getOperationId()).build();
    }

    /**
     * Run in the child thread before its own tracking; referenceId fills both the trace id and the
     * reference id.
     */
    public static void setThreadExchangeInfo(ThreadExchangeInfo exchangeInfo) {
        Context.addSampling(exchangeInfo.getIsSampling());
        Context.addTraceID(exchangeInfo.getReferenceId());
        Context.addSpanID(exchangeInfo.getParentId());
        Context.addReferenceID(exchangeInfo.getReferenceId());
        Context.addSolutionVersion(exchangeInfo.getSolutionVersion());
        Context.addRelatedId(exchangeInfo.getRelatedId());
        Context.addOperationId(exchangeInfo.getOperationId());
    }

    public static void subThreadBegin(String kind, String method, String url) {
        TrackerBeginInput trackerBeginInput = TrackerBeginInput.builder().kind(kind)
                .method(method).url(url).build();
        // getServerTracker also records the tracker as this thread's current one, which
        // appendExtInfo relies on.
        TRAKER_MGR.getServerTracker().begin(trackerBeginInput);
    }

    public static void subThreadBegin(TrackerBeginInput trackerBeginInput) {
        TRAKER_MGR.getServerTracker().begin(trackerBeginInput);
    }

    public static void subThreadEnd(int httpCode) {
        TRAKER_MGR.getServerTracker()
                .end(TrackerEndInput.builder().httpCode(httpCode).build());
    }

    public static void appendExtInfo(OpsStatus opsStatus, String errCode, String errDesc, HashMap<String, String> annotationMap) {
        WoodpeckerTracker currentTracker = WoodpeckerTrackerFactory.getCurrentTracker();
        // No tracker has been set on this thread, so the annotation is dropped.
        if (null == currentTracker) {
            return;
        }
        currentTracker.appendExtInfo(opsStatus, errCode, errDesc, annotationMap);
    }
}
