/*
 * Shared numeric constants; the three limits each equal 1024 × 1024 = 1,048,576.
 */
package com.huawei.raft.utils;

/**
 * Socket相关静态参数
 */
public final class StaticParamsSocket {
    /**
     * MILLI here is 1024, not 1000, so every product built from it is a power of two.
     */
    public static final int MILLI = 1024;
    public static final int HALF = 2;
    public static final int SELF_VOTE_NUM = 1;
    public static final int PAIR = 2;
    public static final int ALLOWED_WRITE_LIMIT = MILLI * MILLI;
    public static final int ALLOWED_READ_LIMIT = MILLI * MILLI;
    public static final int TRAFFIC_SHAPING_INTERVAL = MILLI * MILLI;

    private StaticParamsSocket() {
    }
}
