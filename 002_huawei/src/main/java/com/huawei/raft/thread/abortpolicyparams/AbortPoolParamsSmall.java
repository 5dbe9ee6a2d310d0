/*
 * Fixed thread pool settings with no core threads, up to 30 threads, a 10-second keep-alive and a
 * work queue size of 0.
 */
package com.huawei.raft.thread.abortpolicyparams;

public class AbortPoolParamsSmall extends AbortPoolParams {
    private static final int CORE_POOL_SIZE = 0;
    private static final int MAX_POOL_SIZE = 30;
    private static final int KEEP_ALIVE_TIME = 10;
    private static final int WORK_QUEUE_SIZE = 0;

    public AbortPoolParamsSmall(String threadPrefixName) {
        super(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME, WORK_QUEUE_SIZE, threadPrefixName);
    }
}
