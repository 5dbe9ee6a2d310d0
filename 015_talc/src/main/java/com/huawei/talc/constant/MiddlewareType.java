/*
 * Middleware kinds a client call can be tagged with; the client trackers here act only on REDIS.
 */
package com.huawei.talc.constant;

public enum MiddlewareType {
    /**
     * REDIS
     */
    REDIS,
    /**
     * DATA_BASE
     */
    DATA_BASE;
}
