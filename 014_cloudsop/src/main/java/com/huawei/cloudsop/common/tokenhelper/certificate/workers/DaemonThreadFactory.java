/*
 * Creates daemon threads for certificate tasks, so the tasks never keep the JVM alive.
 */
package com.huawei.cloudsop.common.tokenhelper.certificate.workers;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 证书下载和清理任务使用的守护线程工厂
 */
class DaemonThreadFactory implements ThreadFactory {
    /**
     * Static, so every instance of the factory shares it and names stay unique per JVM:
     * tokenhelper-cert-1, -2, and so on.
     */
    private static final AtomicInteger THREAD_NUMBER = new AtomicInteger(1);

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "tokenhelper-cert-" + THREAD_NUMBER.getAndIncrement());
        thread.setDaemon(true);
        return thread;
    }
}
