/*
 * Queues audit logs in a shared bounded queue and drains them on worker tasks that hand each log
 * to a static AuditLogSender. When sending throws, the log is recorded locally through
 * AuditLog.record instead. The static initializer runs once at class load, before any instance
 * exists. It builds the executor from a factory class named by a system property, initializes
 * AuditLog with the application name, and starts the workers. The sender is static and shared by
 * all instances. addAuditLog never blocks and drops logs once the queue is full.
 */
package com.huawei.bsp.biz.audit.gapi.impl;

import com.huawei.bsp.biz.audit.ann.AuditType;
import com.huawei.bsp.biz.audit.gapi.AuditExecutorServiceFactory;
import com.huawei.bsp.biz.audit.gapi.AuditLogSender;
import com.huawei.bsp.biz.audit.gapi.AuditLogger;
import com.huawei.bsp.biz.audit.gapi.DefaultAuditExecutorServiceFactory;
import com.huawei.bsp.biz.audit.model.AuditLogBase;
import com.huawei.bsp.biz.audit.model.OperationLog;
import com.huawei.bsp.biz.audit.model.SecurityLog;
import com.huawei.bsp.biz.audit.model.SystemLog;
import com.huawei.bsp.biz.trail.AuditItem;
import com.huawei.bsp.biz.trail.AuditLog;
import com.huawei.bsp.deploy.util.DefaultEnvUtil;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * trail日志记录实现类.
 */
public class TrailAuditLoggerImpl implements AuditLogger {
    private static final Logger LOGGER = LoggerFactory.getLogger(TrailAuditLoggerImpl.class);

    /**
     * With 1000 logs already pending, the next addAuditLog call drops its log.
     */
    private static final int MAX_LOG_QUEUE_SIZE = 1000;

    private static final BlockingQueue<AuditLogBase> AUDIT_QUEUE = new ArrayBlockingQueue<>(MAX_LOG_QUEUE_SIZE);

    /**
     * This value is passed to the factory and is also the number of identical worker tasks
     * submitted.
     */
    private static final int LOG_THREAD_SIZE = 4;

    /**
     * 模块.
     */
    private static final String MODULE = "TrailAuditLog";

    /**
     * 场景.
     */
    private static final String SCENE = "SendLog";

    private static ExecutorService auditExecutor;

    private static AuditLogSender sender;

    private static final String APP_NAME = DefaultEnvUtil.getAppName();

    static {
        // The property must name a class with an accessible no-argument constructor that
        // implements AuditExecutorServiceFactory.
        String className = System
                .getProperty("auditLog.executorService.factory", DefaultAuditExecutorServiceFactory.class.getName());
        try {
            Class<?> cls = Class.forName(className);
            AuditExecutorServiceFactory factory = (AuditExecutorServiceFactory) cls.newInstance();
            auditExecutor = factory.createExecutorService(MODULE, SCENE, LOG_THREAD_SIZE);
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
            // Only these three reflective failures fall back to the default factory. A
            // ClassCastException or an exception from createExecutorService escapes and fails
            // class initialization.
            LOGGER.error("Create ExecutorService failed.", e);
            DefaultAuditExecutorServiceFactory defaultFactory = new DefaultAuditExecutorServiceFactory();
            auditExecutor = defaultFactory.createExecutorService(MODULE, SCENE, LOG_THREAD_SIZE);
        }
        // AuditLog is initialized before any worker starts, so trailLog can record from the first
        // failed send.
        AuditLog.init(APP_NAME);
        Runnable sendLogTask = new Runnable() {
            @Override
            public void run() {
                // The outer loop restarts the inner loop after any Throwable escapes it, for
                // example one thrown by trailLog, so a worker never returns.
                while (true) {
                    try {
                        while (true) {
                            AuditLogBase log;
                            try {
                                // take() blocks while the queue is empty. An interrupt is logged
                                // and the worker waits again.
                                log = AUDIT_QUEUE.take();
                            } catch (InterruptedException e) {
                                LOGGER.error("get log from queue interupted");
                                continue;
                            }
                            try {
                                // Until a sender has been set, this throws NullPointerException,
                                // and the log is caught and recorded locally. An Error skips the
                                // fallback, and that log is lost.
                                sender.send(log);
                            } catch (Exception e) {
                                //回写到本地
                                LOGGER.warn("record log to local");
                                trailLog(log);
                            }
                        }
                    } catch (Throwable e) {
                        LOGGER.warn("send log error.", e);
                    }
                }

            }
        };

        for (int i = 0; i < LOG_THREAD_SIZE; i++) {
            // The same task object is submitted four times. How many run at once depends on the
            // executor the factory returned.
            auditExecutor.execute(sendLogTask);
        }
    }

    public TrailAuditLoggerImpl() {

    }

    /**
     * The first non-null sender wins; later constructor calls leave it unchanged.
     */
    public TrailAuditLoggerImpl(AuditLogSender sender) {
        if (TrailAuditLoggerImpl.sender == null) {
            TrailAuditLoggerImpl.sender = sender;
        }
    }

    /**
     * Unlike the constructor, this always replaces the shared sender, even with null.
     */
    public static void setSender(AuditLogSender sender) {
        TrailAuditLoggerImpl.sender = sender;
    }

    @Override
    public void addAuditLog(AuditLogBase log) {
        // A null log is ignored silently. offer() returns false immediately when all 1000 slots
        // are taken.
        if (log != null && !AUDIT_QUEUE.offer(log)) {
            LOGGER.warn("offer log failed.");
        }
    }

    /**
     * Only SecurityLog, OperationLog and SystemLog are mapped. Any other AuditLogBase is skipped
     * without recording. System logs carry no user, terminal or target object.
     */
    private static void trailLog(AuditLogBase log) {
        if (log instanceof SecurityLog) {
            SecurityLog securityLog = (SecurityLog) log;
            AuditItem item = new AuditItem(getResult(securityLog), getSeverity(securityLog), securityLog.getOperation(),
                    securityLog.getDetail(), null, securityLog.getUserId(), null, null, securityLog.getTerminal(),
                    AuditType.SECURITY.toString(), securityLog.getTargetObj());
            AuditLog.record(item);
        } else if (log instanceof OperationLog) {
            OperationLog operationLog = (OperationLog) log;
            AuditItem item = new AuditItem(getResult(operationLog), getSeverity(operationLog),
                    operationLog.getOperation(), operationLog.getDetail(), null, operationLog.getUserId(), null, null,
                    operationLog.getTerminal(), AuditType.OPERATION.toString(), operationLog.getTargetObj());
            AuditLog.record(item);
        }
        if (log instanceof SystemLog) {
            SystemLog systemLog = (SystemLog) log;
            AuditItem item = new AuditItem(getResult(systemLog), getSeverity(systemLog), systemLog.getOperation(),
                    systemLog.getDetail(), null, null, null, null, null, AuditType.SYSTEM.toString(), null);
            AuditLog.record(item);
        }
    }

    /**
     * "SUCCESSFUL" is mapped to SUCCESS. Any other result name must equal an AuditResult constant,
     * or valueOf throws IllegalArgumentException, which reaches the worker's outer catch.
     */
    private static AuditItem.AuditResult getResult(com.huawei.bsp.biz.audit.model.AuditLog log) {
        String result = log.getResult().toString();
        return "SUCCESSFUL".equals(result) ? AuditItem.AuditResult.SUCCESS
                : AuditItem.AuditResult.valueOf(result);
    }

    /**
     * The level's name must equal a LogSeverity constant, or valueOf throws.
     */
    private static AuditItem.LogSeverity getSeverity(com.huawei.bsp.biz.audit.model.AuditLog log) {
        return AuditItem.LogSeverity.valueOf(log.getLevel().toString());
    }

}
