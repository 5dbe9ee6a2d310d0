/*
 * Fixed thread pool settings: 10 core threads, up to 100 threads, idle threads kept for 2 seconds,
 * and a work queue size of 5.
 */
package com.huawei.raft.thread.abortpolicyparams;

public class AbortPoolParamsLarge extends AbortPoolParams {
    private static final int CORE_POOL_SIZE = 10;
    private static final int MAX_POOL_SIZE = 100;
    private static final int KEEP_ALIVE_TIME = 2;
    private static final int WORK_QUEUE_SIZE = 5;

    public AbortPoolParamsLarge(String threadPrefixName) {
        super(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME, WORK_QUEUE_SIZE, threadPrefixName);
    }
}
