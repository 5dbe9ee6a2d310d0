package com.huawei.raft.thread;

import io.netty.util.concurrent.DefaultThreadFactory;

import java.util.concurrent.ThreadFactory;

/**
 * 功能描述
 * 用于创建线程
 */
public final class ThreadFactoryFactory {
    private ThreadFactoryFactory() {

    }

    /**
     * 获取线程工厂
     *
     * @param threadPrefixName 线程前缀
     * @return ThreadFactory
     */
    public static ThreadFactory getThreadFactory(String threadPrefixName) {
        // Non-daemon by default, so live pool threads keep the JVM running.
        return getThreadFactory(threadPrefixName, false);
    }

    /**
     * 获取线程工厂
     *
     * @param threadPrefixName 线程前缀
     * @param daemon           是否守护
     * @return ThreadFactory
     */
    public static ThreadFactory getThreadFactory(String threadPrefixName, boolean daemon) {
        // Netty's factory names threads from the prefix plus pool and thread counters.
        return new DefaultThreadFactory(threadPrefixName, daemon);
    }
}
