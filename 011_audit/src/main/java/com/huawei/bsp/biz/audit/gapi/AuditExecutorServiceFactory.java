/*
 * Creates an ExecutorService from a service name, a thread name and a thread count.
 */
package com.huawei.bsp.biz.audit.gapi;

import java.util.concurrent.ExecutorService;

public interface AuditExecutorServiceFactory {
    ExecutorService createExecutorService(String serviceName, String threadName, int threadCount);
}
