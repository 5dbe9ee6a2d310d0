/*
 * Buffers finished spans in a bounded queue and writes them through a Save on one background
 * sender thread started by the constructor. The sender moves spans into a batch of up to 1000 and
 * saves it when the batch is full or after 100 idle polls of 100 ms, so a trickle of spans waits
 * about 10 seconds. A save result other than 0 counts as a failure, and 20 consecutive failures
 * trigger shutdown. Shutdown stops the sender, rejects further spans and drops whatever is still
 * queued.
 */
package com.huawei.talc.impl;

import com.huawei.talc.save.Save;
import com.huawei.talc.save.filesave.TalcLoggerFactory;

import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.Logger;

public class TalcDataProcessor {
    private static final Logger logger = TalcLoggerFactory.getLogger("com.huawei.cbblog");

    private static final int SEND_THREAD_COUNT = 1;
    private Queue<SpanData> talcDatas = new ConcurrentLinkedQueue<>();
    /**
     * Counts consecutive failed saves; any successful save resets it to 0.
     */
    private AtomicInteger errorCount = new AtomicInteger(0);
    private ScheduledExecutorService talcSendService = Executors.newScheduledThreadPool(SEND_THREAD_COUNT);
    /**
     * Volatile, so the sender loop and saveSpan see the false written by shutdown.
     */
    private volatile boolean isSendThdRunning = true;
    private Save saver = null;

    /**
     * Spans arriving while 33000 or more are queued are dropped with a warning.
     */
    private static final int QUEUE_SIZE_MAX = 33000;
    /**
     * Counts saveSpan calls; the 10001st call resets it and logs the queue size.
     */
    private AtomicInteger apiCallCount = new AtomicInteger();

    public TalcDataProcessor(Save saver) {
        this.saver = saver;
        initSender();
    }

    /**
     * 启动监控数据发送线程
     */
    private void initSender() {
        for (int i = 0; i < SEND_THREAD_COUNT; i++) {
            talcSendService.schedule(new TalcSend(), 0, TimeUnit.SECONDS);
        }
    }

    /**
     * Thread to stop Talc
     */
    final class ErrorStop implements Runnable {
        @Override
        public void run() {
            shutdown();
        }
    }

    /**
     * Thread to send
     */
    final class TalcSend implements Runnable {
        static final int SIZE_OF_BATCH = 1000;
        static final int TIME_OUT = 10000;
        static final int RETRY_INTERVAL = 100;
        /**
         * The batch being built; only the sender thread uses it, and it is cleared after each save
         * attempt.
         */
        Set<SpanData> tmpData = new HashSet<>();
        static final int MAX_RETRY = 100;
        @Override
        public void run() {
            int trycnt = 0;
            boolean isBatchFullFlag = false;

            while (isSendThdRunning) {
                try {
                    isBatchFullFlag = isBatchFull();
                    // trycnt counts consecutive sleeps without a full batch; at 100 the partial
                    // batch is saved anyway, and an empty batch is a no-op in process.
                    if (isBatchFullFlag || trycnt == MAX_RETRY) {
                        process();
                        trycnt = 0;
                    } else {
                        try {
                            Thread.sleep(RETRY_INTERVAL);
                        } catch (InterruptedException e) {
                            logger.error("TalcDataProcessor catch InterruptedException");
                        }
                        trycnt++;
                    }
                } catch (Exception e) {
                    logger.error("TalcDataProcessor catch an Exception:" + e.getClass().getName());
                }
            }
        }

        private boolean isBatchFull() {
            // The queue is drained only up to the batch size, and the rest is left for the next
            // round.
            while (!talcDatas.isEmpty() && tmpData.size() < SIZE_OF_BATCH) {
                SpanData sd = talcDatas.poll();
                if (sd != null) {
                    tmpData.add(sd);
                }
            }
            return tmpData.size() >= SIZE_OF_BATCH;
        }

        private void process() {
            if (!tmpData.isEmpty()) {
                // The batch is cleared whether or not the save succeeded, so a failed batch is not
                // retried.
                if (0 == saver.saveTalcMessage(tmpData)) {
                    errorCount.set(0);
                } else {
                    errorCount.getAndIncrement();
                    checkStop();
                }

                tmpData.clear();
            }
        }
    }

    private void checkStop() {
        if (errorCount.get() >= 20) {
            // Shutdown runs on a separate thread because it waits for the send service to
            // terminate, and the sender thread cannot wait for its own termination.
            Executors.newSingleThreadExecutor().execute(new TalcDataProcessor.ErrorStop());
        }
    }

    /**
     * 保存至队列
     */
    public void saveSpan(SpanData tData) {
        // After shutdown every span is refused.
        if (!isSendThdRunning) {
            return;
        }

        if (apiCallCount.incrementAndGet() > 10000) {
            apiCallCount.set(0);
            logger.warn("TalcDataProcessor queue cursize: {}", talcDatas.size());
        }

        if (tData != null) {
            if (talcDatas.size() < QUEUE_SIZE_MAX) {
                // ConcurrentLinkedQueue is unbounded, so offer returns true; the limit comes only
                // from the size check above.
                boolean res = talcDatas.offer(tData);
                if (!res) {
                    return;
                }
            } else {
                logger.warn("TalcDataProcessor queue full, drop: traceId {},id {},pid{},path {}",
                        tData.traceId, tData.getId(), tData.getParentId(), tData.getPath());
            }
        }
    }

    /**
     * Stop talc
     */
    public void shutdown() {
        logger.warn("normalTalcSendService is stopping...");

        // The flag is cleared before the interrupt, so the sender loop ends instead of logging the
        // interrupt and continuing.
        isSendThdRunning = false;
        talcSendService.shutdownNow();

        try {
            talcSendService.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.error("normalTalcSendService catch an InterruptedException");
        }

        // Spans still queued are discarded, not saved, and so are any spans left in the sender's
        // current batch.
        talcDatas.clear();        
    }
}
