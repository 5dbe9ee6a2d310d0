/*
 * Settings for a single-thread pool, with core and max both 1, a 2-second keep-alive and a work
 * queue size of 50.
 */
package com.huawei.raft.thread.abortpolicyparams;

public class AbortSinglePoolParams extends AbortPoolParams {
    private static final int CORE_POOL_SIZE = 1;
    private static final int MAX_POOL_SIZE = 1;
    private static final int KEEP_ALIVE_TIME = 2;
    private static final int WORK_QUEUE_SIZE = 50;

    public AbortSinglePoolParams(String threadPrefixName) {
        super(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME, WORK_QUEUE_SIZE, threadPrefixName);
    }
}
