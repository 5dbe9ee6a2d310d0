/*
 * Holds the string values for a data-center health status: unknown, ok, local-node failure and
 * remote-node failure. DC_STATUS_UNKNOW and DC_UNKNOW hold the same text, so a comparison against
 * either matches the same value.
 */
package com.huawei.aamonitor.util.consts;

/**
 * 类或函数功能描述：集群状态
 */
public final class MonitorStatus {
    /**
     * The private constructor leaves only the static constants usable, so no instance can be
     * created from outside.
     */
    private MonitorStatus() {}

    /**
     * 健康状态-未知
     */
    public static final String DC_STATUS_UNKNOW = "unknow";

    /**
     * 健康状态-正常
     */
    public static final String DC_STATUS_OK = "ok";

    /**
     * 健康状态-本地节点异常
     */
    public static final String DC_STATUS_FAIL_LOCAL = "fail_local";

    /**
     * 健康状态-远端节点异常
     */
    public static final String DC_STATUS_FAIL_REMOTE = "fail_remote";

    /**
     * 未知
     */
    public static final String DC_UNKNOW = "unknow";
}
