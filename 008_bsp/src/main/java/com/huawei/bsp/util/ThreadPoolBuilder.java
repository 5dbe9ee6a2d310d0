/*
 * Provides a ThreadFactory for executors that puts every thread it makes into one named group,
 * names them prefix-N and sets their daemon flag.
 */
package com.huawei.bsp.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程池构建辅助
 */
public final class ThreadPoolBuilder {
    private ThreadPoolBuilder() {
    }

    /**
     * 框架线程工厂：线程属于指定线程组，名称为“前缀-序号”
     */
    public static class FwThreadFactory implements ThreadFactory {
        private final ThreadGroup group;

        private final String prefix;

        private final boolean daemon;

        /**
         * Incremented before use, so names run prefix-1, prefix-2 and so on; atomic, so concurrent
         * newThread calls get distinct numbers.
         */
        private final AtomicInteger index = new AtomicInteger(0);

        public FwThreadFactory(String groupName, String prefix, boolean daemon) {
            // Each factory makes its own group, a child of the group of the thread that constructs
            // the factory.
            this.group = new ThreadGroup(groupName);
            this.prefix = prefix;
            this.daemon = daemon;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(group, runnable, prefix + "-" + index.incrementAndGet());
            thread.setDaemon(daemon);
            return thread;
        }
    }
}
