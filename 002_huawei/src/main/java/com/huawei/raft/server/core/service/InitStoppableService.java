package com.huawei.raft.server.core.service;

import com.huawei.raft.thread.HaMonitorExecutorServiceUtil;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * description: service init according to election
 */
public interface InitStoppableService {

    /**
     * Stopping first lets start() also restart, so a second start does not leave the previous
     * pools running.
     */
    default void start() {
        // 先停止再重新初始化
        stop();
        init();
    }

    /**
     * init方法
     */
    void init();

    /**
     * stop
     */
    void stop();

    /**
     * stop HA threadPool by name, if exists valuable threadPool
     *
     * @param threadPoolExecutor thread pool to shut down
     * @param poolName name of the registered thread pool
     */
    default void stopThreadPool(ThreadPoolExecutor threadPoolExecutor, String poolName) {
        // Null when init() has not run yet, so stop() is allowed before any start.
        if (threadPoolExecutor != null) {
            threadPoolExecutor.shutdownNow();
            HaMonitorExecutorServiceUtil.stopThreadPoolByName(poolName);
        }
    }
}
