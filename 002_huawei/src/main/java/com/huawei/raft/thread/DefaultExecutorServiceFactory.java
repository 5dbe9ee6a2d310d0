/*
 * Builds executors whose threads are named from a given prefix. It creates either a fixed-size
 * scheduled pool, or a pool whose sizes, queue and rejection policy come from the caller.
 */
package com.huawei.raft.thread;

import com.huawei.raft.thread.threadpoolparams.ThreadPoolParams;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 功能描述
 * 创建线程池
 */
public final class DefaultExecutorServiceFactory {
    private DefaultExecutorServiceFactory() {

    }

    /**
     * 创建定时任务的线程池
     *
     * @param corePoolSize     实例
     * @param threadPrefixName 线程前缀
     * @return ScheduledThreadPoolExecutor
     */
    public static ScheduledThreadPoolExecutor newScheduledThreadPoolExecutor(int corePoolSize, String threadPrefixName) {
        return new ScheduledThreadPoolExecutor(corePoolSize, ThreadFactoryFactory.getThreadFactory(threadPrefixName));
    }

    /**
     * 创建带线程策略的线程池
     *
     * @param threadPoolParam 线程池参数
     * @param policy          拒绝策略
     * @return ThreadPoolExecutor
     */
    public static ThreadPoolExecutor newThreadPoolExecutorWithPolicy(ThreadPoolParams threadPoolParam,
                                                                     RejectedExecutionHandler policy) {
        return new ThreadPoolExecutor(threadPoolParam.getCorePoolSize(),
                threadPoolParam.getMaxPoolSize(), threadPoolParam.getKeepAliveTime(),
                threadPoolParam.getTimeUnit(),
                threadPoolParam.getWorkQueueSize() == 0 ? new SynchronousQueue<>(false) :
                        new LinkedBlockingQueue<>(threadPoolParam.getWorkQueueSize()),
                ThreadFactoryFactory.getThreadFactory(threadPoolParam.getThreadPrefixName()), policy);
    }
}
