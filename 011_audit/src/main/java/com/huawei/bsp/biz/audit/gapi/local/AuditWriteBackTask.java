/*
 * Replays locally stored audit logs through each of LocalAudit's consumers every minute, starting
 * one minute after construction. Creating an instance schedules it on its own single-thread
 * scheduled executor. A static flag shared by all instances keeps runs from overlapping. A run is
 * skipped while localAudit.isRecording() is true.
 */
package com.huawei.bsp.biz.audit.gapi.local;

import com.huawei.raft.thread.ThreadFactoryFactory;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 间隔1分钟执行一次回写本地文件的日志.
 */
class AuditWriteBackTask implements Runnable {
    private static final OssLog LOGGER = OssLogFactory.getLogger(AuditWriteBackTask.class);

    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);

    private LocalAudit localAudit;

    AuditWriteBackTask(LocalAudit localAudit) {
        this.localAudit = localAudit;
        ThreadFactory threadFactory = ThreadFactoryFactory.getThreadFactory("LocalAuditLog");
        ScheduledExecutorService executor = Executors.newScheduledThreadPool(1, threadFactory);
        // With a fixed delay, each run starts 60000 ms after the previous run ends, not after it
        // starts.
        executor.scheduleWithFixedDelay(this, 60000, 60000, TimeUnit.MILLISECONDS);
    }

    @Override
    public void run() {
        if (!RUNNING.compareAndSet(false, true)) {
            LOGGER.warn("audit is doing");
            return;
        }
        if (localAudit.isRecording()) {
            LOGGER.warn("local audit is recording");
            // The flag is released before skipping, so the next scheduled run can try again.
            RUNNING.compareAndSet(true, false);
            return;
        }
        try {
            writeBackAudit();
        } catch (Throwable e) {
            LOGGER.error("handle local file failed", e);
        } finally {
            RUNNING.compareAndSet(true, false);
        }

    }

    private void writeBackAudit() {
        Map<AuditType, AuditConsumer> map = localAudit.getConsumerMap();
        // Consumers run one after another. An exception from one skips the rest until the next
        // run.
        map.values().forEach(AuditConsumer::consume);

    }


}
