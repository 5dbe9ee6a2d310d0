/*
 * Adds a rejection handler to the thread pool settings, which subclasses fill with fixed sizes.
 */
package com.huawei.raft.thread.abortpolicyparams;

import com.huawei.raft.thread.threadpoolparams.ThreadPoolParams;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

public class AbortPoolParams extends ThreadPoolParams {
    /**
     * DiscardOldestPolicy drops the oldest queued task and retries the new one when the executor
     * rejects a task, so a running executor throws no exception back to the submitter.
     */
    protected final RejectedExecutionHandler policy = new ThreadPoolExecutor.DiscardOldestPolicy();

    public AbortPoolParams(int corePoolSize, int maxPoolSize, long keepAliveTime, int workQueueSize, String threadPrefixName) {
        super(corePoolSize, maxPoolSize, keepAliveTime, workQueueSize, threadPrefixName);
    }

    public RejectedExecutionHandler getPolicy() {
        return policy;
    }
}
