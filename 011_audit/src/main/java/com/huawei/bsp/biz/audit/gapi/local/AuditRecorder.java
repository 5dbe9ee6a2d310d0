/*
 * Buffers log strings for one audit type and writes them in batches to files under that type's
 * directory. The writing happens on a single worker thread that is started on demand. logger()
 * enqueues a log, then either wakes a waiting worker or marks running and submits startLocalAudit;
 * running and waiting change only under lock. The worker loads a FileObjectWriter and drains the
 * queue in blocks of 100, then waits for more logs. It stops on a failed batch write, or closes
 * the writer and stops after a full idle minute, and the next logger() call restarts it.
 */
package com.huawei.bsp.biz.audit.gapi.local;

import com.huawei.raft.thread.ThreadFactoryFactory;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

/**
 * 每一个类型的日志对应一个实例.
 */
class AuditRecorder {
    private static final OssLog LOG = OssLogFactory.getLogger(AuditRecorder.class);

    /**
     * 60000 ms. The worker stops only once a wait lasts this long and the queue is still empty.
     */
    private static final long MAX_IDLE_TIME = TimeUnit.MINUTES.toMillis(1);

    /**
     * logger() waits at most 1000 ms for queue space before discarding the log.
     */
    private static final int WAIT_TIME = 1000;

    private static final int BLOCK_SIZE = 100;

    private static final int MAX_LOG_QUEUE_SIZE = 1000;

    private final BlockingQueue<String> logQueue = new LinkedBlockingQueue<>(MAX_LOG_QUEUE_SIZE);

    /**
     * single executor.
     */
    private final ExecutorService singleExecutor;

    /**
     * an object use to lock running, waiting.
     */
    private final Object lock = new Object();

    private final String dirPath;

    /**
     * thread status.
     */
    private boolean running;

    /**
     * thread status.
     */
    private boolean waiting;

    private final String logType;

    AuditRecorder(AuditType type, String pathCustom) {
        ThreadFactory threadFactory = ThreadFactoryFactory.getThreadFactory("local-audit-" + type);
        // The pool has zero core threads and at most one thread, which ends after a minute idle.
        // The unbounded work queue holds extra submissions instead of rejecting them.
        this.singleExecutor = new ThreadPoolExecutor(0, 1,
                1L, TimeUnit.MINUTES,
                new LinkedBlockingQueue<>(),
                threadFactory);
        // Produces the same location that AuditConsumer reads for this type and pathCustom.
        this.dirPath = type.getPath() + File.separator + pathCustom;
        this.logType = type.typeName;
    }

    void logger(String log) {
        try {
            // A timeout or an interrupt loses this log, but the worker check below still runs.
            if (!logQueue.offer(log, WAIT_TIME, TimeUnit.MILLISECONDS)) {
                LOG.warn("discard original logs:{}", log);
            }
        } catch (InterruptedException e) {
            LOG.error("catch exception while adding logs to queue", e);
        }

        // The check and set happen under the lock, so only one caller submits the worker. A busy
        // worker re-checks the queue itself, so it is notified only while it waits.
        synchronized (lock) {
            if (running) {
                if (waiting) {
                    lock.notifyAll();
                }
                return;
            } else {
                running = true;
            }
        }
        singleExecutor.execute(this::startLocalAudit);
    }

    boolean isRunning() {
        return running;
    }

    private void startLocalAudit() {
        try {
            LOG.warn("start record {} logs", logType);
            // If the writer cannot be loaded, running is reset and the queued logs stay for the
            // next logger() call to retry.
            recordAuditLoop(FileLoader.loadWriter(FileUtils.getFile(dirPath)));
        } catch (IOException e) {
            LOG.error("get active file failed.", e);
            synchronized (lock) {
                running = false;
            }
        }
    }

    private void recordAuditLoop(FileObjectWriter fileObjectWriter) {
        // This is recomputed only after a wait. The worker never waits while logs are queued.
        boolean hasNoLog = false;
        while (true) {
            // step 1: try to get and record all log from log list. and when
            // failed,return true
            boolean failed = dumpAuditToRecord(fileObjectWriter);
            // Checking emptiness and waiting under the lock means a logger() call either sees
            // waiting set and notifies, or enqueues before the check.
            synchronized (lock) {
                if (failed) {
                    // all running should be false.
                    running = false;
                    return;
                }

                // step 2: wait for more log come.
                if (logQueue.isEmpty()) {
                    long startWaitTime = System.currentTimeMillis();
                    try {
                        waiting = true;
                        if (logQueue.isEmpty()) {
                            lock.wait(MAX_IDLE_TIME);
                        }
                        waiting = false;
                    } catch (InterruptedException e) {
                        LOG.error("Interrupted:{}", Thread.interrupted());
                    }
                    // A wake-up before 60000 ms, say at 20 s, gives false, so the loop dumps again
                    // and waits anew.
                    boolean isTimeout = System.currentTimeMillis() - startWaitTime >= MAX_IDLE_TIME;
                    hasNoLog = logQueue.isEmpty() && isTimeout;
                }
                if (hasNoLog) {
                    // idle too long without new logs, stop recording.
                    running = false;
                    fileObjectWriter.close();
                    LOG.warn("finish record {} logs", logType);
                    return;
                }
            }
        }
    }

    private boolean dumpAuditToRecord(FileObjectWriter fileObjectWriter) {
        // The buffer is reused across blocks; it is cleared before each drain.
        List<String> logBuffer = new ArrayList<>(BLOCK_SIZE);
        while (!logQueue.isEmpty()) {
            logBuffer.clear();
            // Moves at most 100 logs. For example, 250 queued logs are written as 100, 100 and 50.
            logQueue.drainTo(logBuffer, BLOCK_SIZE);
            // The failed block has already been removed from the queue.
            if (!fileObjectWriter.batchRecord(logBuffer)) {
                // the fileWriter maybe stopped recording.
                return true;
            }
        }
        return false;
    }
}
