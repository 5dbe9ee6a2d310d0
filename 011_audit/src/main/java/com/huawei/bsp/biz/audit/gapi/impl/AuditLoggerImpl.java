/*
 * Accepts audit logs without blocking and ships them on background threads. addAuditLog truncates
 * long details and offers each log to one of two bounded static queues, using the batch queue when
 * the detail starts with a sub-log tag; when a queue is full, the log goes to LocalAudit instead.
 * The static initializer builds the executor, registers a sender consumer with LocalAudit and
 * starts the worker tasks: one drains the batch queue and the rest drain the regular queue.
 * Workers send operation logs in bulk and system and security logs one by one through the static
 * sender, and record any failures locally.
 */
package com.huawei.bsp.biz.audit.gapi.impl;

import com.huawei.bsp.biz.audit.gapi.AuditExecutorServiceFactory;
import com.huawei.bsp.biz.audit.gapi.AuditLogSender;
import com.huawei.bsp.biz.audit.gapi.AuditLogger;
import com.huawei.bsp.biz.audit.gapi.DefaultAuditExecutorServiceFactory;
import com.huawei.bsp.biz.audit.gapi.local.LocalAudit;
import com.huawei.bsp.biz.audit.model.AuditLogBase;
import com.huawei.bsp.biz.audit.model.OperationLog;
import com.huawei.bsp.biz.audit.model.SecurityLog;
import com.huawei.bsp.biz.audit.model.SystemLog;
import com.huawei.bsp.biz.audit.model.enterprise.EnterpriseOperationLog;
import com.huawei.bsp.biz.audit.model.enterprise.EnterpriseSecurityLog;
import com.huawei.bsp.biz.audit.model.enterprise.EnterpriseSystemLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditLoggerImpl implements AuditLogger {
  /**
   * Maximum kept length, in chars, of both detail and detailSecond; longer text is cut to its
   * first 20480 chars.
   */
  public static final int LOG_MAX_DETAILS_LENGTH = 20480;
  private static final Logger LOGGER = LoggerFactory.getLogger(AuditLoggerImpl.class);
  private static final int MAX_LOG_QUEUE_SIZE = 1000;
  /**
   * Both queues are shared by every instance and hold at most 1000 logs each; offer fails instead
   * of waiting when a queue is full.
   */
  private static final BlockingQueue<AuditLogBase> AUDIT_QUEUE =
          new ArrayBlockingQueue<>(MAX_LOG_QUEUE_SIZE);
  private static final BlockingQueue<AuditLogBase> BATCH_AUDIT_QUEUE =
          new ArrayBlockingQueue<>(MAX_LOG_QUEUE_SIZE);
  private static final int LOG_THREAD_SIZE = 4;
  private static final String MODULE = "AuditLog";
  private static final String SCENE = "SendLog";
  private static ExecutorService auditExecutor;
  private static AuditLogSender sender;
  private static LocalAudit localAudit;
  private static final int BLOCK_SIZE = 50;
  private static final Pattern PATTERN_SUB_LOG_TAG =
          Pattern.compile("^\\d+-\\d+:");

  static {
    // The executor factory class comes from a system property; if that class cannot be loaded or
    // instantiated, the default factory is used.
    String className = System.getProperty("auditLog.executorService.factory",
            DefaultAuditExecutorServiceFactory.class.getName());
    int logThreadSize = NumberUtils.toInt(System.getProperty("auditLog.thread.size"),
            LOG_THREAD_SIZE);
    // At least two threads are enforced so that each queue gets a worker. The default of 4 gives
    // one batch-queue task and three regular-queue tasks, while a configured 1 becomes 2, giving
    // one of each.
    logThreadSize = Math.max(logThreadSize, 2);
    try {
      Class<?> cls = Class.forName(className);
      AuditExecutorServiceFactory factory = (AuditExecutorServiceFactory) cls.newInstance();
      auditExecutor = factory.createExecutorService(MODULE, SCENE, logThreadSize);
    } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
      LOGGER.error("Create ExecutorService failed.", e);
      DefaultAuditExecutorServiceFactory defaultFactory = new DefaultAuditExecutorServiceFactory();
      auditExecutor = defaultFactory.createExecutorService(MODULE, SCENE, logThreadSize);
    }
    localAudit = LocalAudit.create("cbbLocalLog");
    // The consumer comes from a sender created without a ServiceTokenHelper.
    localAudit.registerConsumer(new AuditLogSenderImpl().getConsumer());
    auditExecutor.execute(new SendLogTask(true));
    for (int i = 0; i < logThreadSize - 1; i++) {
      auditExecutor.execute(new SendLogTask(false));
    }
  }

  private static class SendLogTask implements Runnable {
    private final boolean subTagHandle;

    SendLogTask(boolean subTagHandle) {
      this.subTagHandle = subTagHandle;
    }

    @Override
    public void run() {
      List<AuditLogBase> logBuffer = new ArrayList<>(BLOCK_SIZE);
      while (true) {
        try {
          logBuffer.clear();
          AuditLogBase auditLog;
          try {
            // take blocks until one log arrives, then drainTo adds up to 49 more without waiting,
            // so each round handles between 1 and 50 logs.
            auditLog = subTagHandle ? BATCH_AUDIT_QUEUE.take() : AUDIT_QUEUE.take();
          } catch (InterruptedException e) {
            LOGGER.error("get log from queue interrupted");
            continue;
          }
          logBuffer.add(auditLog);
          if (subTagHandle) {
            BATCH_AUDIT_QUEUE.drainTo(logBuffer, BLOCK_SIZE - 1);
          } else {
            AUDIT_QUEUE.drainTo(logBuffer, BLOCK_SIZE - 1);
          }
          if (CollectionUtils.isEmpty(logBuffer)) {
            continue;
          }
          List<AuditLogBase> operationLogs = new ArrayList<>();
          List<AuditLogBase> systemLogs = new ArrayList<>();
          List<AuditLogBase> securityLogs = new ArrayList<>();
          buildLogList(operationLogs, systemLogs, securityLogs, logBuffer);
          batchSendLogs(operationLogs);
          sendLogs(systemLogs);
          sendLogs(securityLogs);
        } catch (Throwable e) {
          LOGGER.error("send log error.", e);
        }
      }
    }
  }

  public AuditLoggerImpl() {

  }

  public AuditLoggerImpl(AuditLogSender sender) {
    // The sender is static and shared: this constructor sets it only while it is still null,
    // whereas setSender always replaces it.
    if (AuditLoggerImpl.sender == null) {
      AuditLoggerImpl.sender = sender;
    }
  }

  @Override
  public void addAuditLog(AuditLogBase auditLog) {
    if (auditLog == null) {
      return;
    }
    preDiposeInputApiLogDetail(auditLog);
    // A detail starting with digits, a dash, digits and a colon, such as "3-10:...", marks a
    // sub-log for the batch queue; any other detail, including null, uses the regular queue.
    if (auditLog.getDetail() != null && PATTERN_SUB_LOG_TAG.matcher(auditLog.getDetail()).find()) {
      if (!BATCH_AUDIT_QUEUE.offer(auditLog)) {
        handleFailedLog(auditLog);
      }
    } else {
      if (!AUDIT_QUEUE.offer(auditLog)) {
        handleFailedLog(auditLog);
      }
    }
  }

  private void preDiposeInputApiLogDetail(AuditLogBase auditLog) {
    String detail = auditLog.getDetail();
    String detailSecond = auditLog.getDetailSecond();
    if (StringUtils.isNotEmpty(detail) && detail.length() > LOG_MAX_DETAILS_LENGTH) {
      auditLog.setDetail(detail.substring(0, LOG_MAX_DETAILS_LENGTH));
    }
    if (StringUtils.isNotEmpty(detailSecond) && detailSecond.length() > LOG_MAX_DETAILS_LENGTH) {
      auditLog.setDetailSecond(detailSecond.substring(0, LOG_MAX_DETAILS_LENGTH));
    }
  }

  private void handleFailedLog(AuditLogBase auditLog) {
    LOGGER.warn("offer log failed.");
    localAudit.record(new LocalAudit.Item(auditLog));
  }


  public static void setSender(AuditLogSender sender) {
    AuditLoggerImpl.sender = sender;
  }

  private static void buildLogList(
          List<AuditLogBase> operationLogs,
          List<AuditLogBase> systemLogs,
          List<AuditLogBase> securityLogs,
          List<AuditLogBase> logBuffer) {
    for (AuditLogBase log : logBuffer) {
      // Logs that match none of the three groups are left out of every list and are never sent.
      if (log instanceof SecurityLog || log instanceof EnterpriseSecurityLog) {
        securityLogs.add(log);
      } else if (log instanceof OperationLog || log instanceof EnterpriseOperationLog) {
        operationLogs.add(log);
      } else if (log instanceof SystemLog || log instanceof EnterpriseSystemLog) {
        systemLogs.add(log);
      }
    }
  }

  private static void batchSendLogs(
          List<AuditLogBase> logs) {
    if (CollectionUtils.isEmpty(logs)) {
      return;
    }
    try {
      // If the bulk call throws, each log of the batch is recorded to LocalAudit individually.
      sender.batchOperationLogSend(logs);
    } catch (Exception e) {
      LOGGER.error("Batch send operation failed", e);
      for (AuditLogBase auditLog : logs) {
        localAudit.record(new LocalAudit.Item(auditLog));
      }
    }
  }

  private static void sendLogs(
          List<AuditLogBase> logs) {
    if (CollectionUtils.isEmpty(logs)) {
      return;
    }
    // Each log is sent separately, so a failure records only that log locally and the loop
    // continues with the rest.
    for (AuditLogBase auditLog : logs) {
      try {
        sender.send(auditLog);
      } catch (Exception e) {
        LOGGER.error("send security or system log {} fail", auditLog, e);
        localAudit.record(new LocalAudit.Item(auditLog));
      }
    }
  }
}
