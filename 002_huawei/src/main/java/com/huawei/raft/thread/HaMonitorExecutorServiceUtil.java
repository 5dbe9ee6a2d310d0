/*
 * Keeps one executor per thread-name prefix so that callers asking for the same prefix share a
 * pool. Every method is synchronized, which makes the check-then-create step atomic. The first
 * request for a prefix fixes that pool's settings, and later requests receive the existing pool
 * whatever parameters they pass. Plain and scheduled pools share the same map.
 */
package com.huawei.raft.thread;

import com.huawei.raft.thread.abortpolicyparams.AbortPoolParams;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 功能描述
 * ha线程池实现类
 */
public final class HaMonitorExecutorServiceUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(HaMonitorExecutorServiceUtil.class);

    private static final ConcurrentHashMap<String, ThreadPoolExecutor> PARAM_MAP = new ConcurrentHashMap<>();

    private HaMonitorExecutorServiceUtil() {

    }

    /**
     * 根据参数获取线程池
     *
     * @param params 线程池参数
     * @return ThreadPoolExecutor
     */
    public static synchronized ThreadPoolExecutor getThreadPoolByName(AbortPoolParams params) {
        String threadNamePrefix = params.getThreadPrefixName();
        if (PARAM_MAP.containsKey(threadNamePrefix)) {
            LOGGER.info("{} already in map", threadNamePrefix);
            return PARAM_MAP.get(threadNamePrefix);
        }
        ThreadPoolExecutor threadPoolExecutor =
                DefaultExecutorServiceFactory.newThreadPoolExecutorWithPolicy(params, params.getPolicy());
        LOGGER.info("creating new thread pool type of {}", params.getClass().getSimpleName());
        PARAM_MAP.put(threadNamePrefix, threadPoolExecutor);
        return threadPoolExecutor;
    }

    /**
     * 获取定时任务的线程池
     *
     * @param corePoolSize     实例
     * @param threadNamePrefix 线程前缀
     * @return ScheduledThreadPoolExecutor
     */
    public static synchronized ScheduledThreadPoolExecutor getScheduledPoolByName(int corePoolSize,
                                                                                  String threadNamePrefix) {
        if (PARAM_MAP.containsKey(threadNamePrefix)) {
            LOGGER.info("{} already in map", threadNamePrefix);
            // The cast throws ClassCastException if the prefix was first registered through
            // getThreadPoolByName.
            return (ScheduledThreadPoolExecutor) PARAM_MAP.get(threadNamePrefix);
        }

        ScheduledThreadPoolExecutor scheduledThreadPoolExecutor =
                DefaultExecutorServiceFactory.newScheduledThreadPoolExecutor(corePoolSize, threadNamePrefix);
        LOGGER.info("creating new scheduled thread pool");
        PARAM_MAP.put(threadNamePrefix, scheduledThreadPoolExecutor);
        return scheduledThreadPoolExecutor;
    }

    /**
     * 根据线程前缀删除线程池
     *
     * @param threadNamePrefix 前缀
     */
    public static synchronized void stopThreadPoolByName(String threadNamePrefix) {
        if (PARAM_MAP.containsKey(threadNamePrefix)) {
            LOGGER.info("{} stopped", threadNamePrefix);
            // Only the registry entry is removed; the pool is not shut down here, and its threads
            // carry on with tasks already given to them. The next request for this prefix creates
            // a fresh pool.
            PARAM_MAP.remove(threadNamePrefix);
        }
    }
}
