/*
 * Immutable holder for the sizes, keep-alive and thread-name prefix that a thread pool is built
 * from. Values are stored exactly as given, with no range checks, and the constructor is the only
 * place they are set.
 */
package com.huawei.raft.thread.threadpoolparams;

import java.util.concurrent.TimeUnit;

public class ThreadPoolParams {
    private final int corePoolSize;
    private final int maxPoolSize;
    private final long keepAliveTime;
    /**
     * Keep-alive is always read in seconds, so a keepAliveTime of 2 means two seconds; subclasses
     * cannot change this unit.
     */
    private final TimeUnit timeUnit = TimeUnit.SECONDS;
    private final int workQueueSize;
    private final String threadPrefixName;

    public int getCorePoolSize() {
        return corePoolSize;
    }

    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    public long getKeepAliveTime() {
        return keepAliveTime;
    }

    public TimeUnit getTimeUnit() {
        return timeUnit;
    }

    public int getWorkQueueSize() {
        return workQueueSize;
    }

    public String getThreadPrefixName() {
        return threadPrefixName;
    }

    public ThreadPoolParams(int corePoolSize, int maxPoolSize, long keepAliveTime, int workQueueSize, String threadPrefixName) {
        this.corePoolSize = corePoolSize;
        this.maxPoolSize = maxPoolSize;
        this.keepAliveTime = keepAliveTime;
        this.workQueueSize = workQueueSize;
        this.threadPrefixName = threadPrefixName;
    }
}
