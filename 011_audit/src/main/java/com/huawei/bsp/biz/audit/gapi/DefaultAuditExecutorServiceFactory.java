/*
 * Creates a fixed pool of nThreads threads, using a thread factory obtained for the key module +
 * "-" + scene, so each module and scene pair asks for its own factory.
 */
package com.huawei.bsp.biz.audit.gapi;

import com.huawei.raft.thread.ThreadFactoryFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Default audit executor service factory.
 */
public class DefaultAuditExecutorServiceFactory implements AuditExecutorServiceFactory
{

    @Override
    public ExecutorService createExecutorService(String module, String scene, int nThreads)
    {
        ThreadFactory threadFactory = ThreadFactoryFactory.getThreadFactory(module + "-" + scene);
        return Executors.newFixedThreadPool(nThreads, threadFactory);
    }
}
