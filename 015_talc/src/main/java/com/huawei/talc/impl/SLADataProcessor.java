/*
 * Buffers SLA items per service name and sends them to the Save in batches from a background
 * thread. addSLAItem queues items into slaDatas. The single SLANormalSend task drains them
 * round-robin into a batch and calls process, which either saves the batch or moves it to
 * failedDatas. SLAErrorSend retries failedDatas every 10 seconds, and 20 failed saves in a row
 * trigger shutdown through ErrorStop. Both tasks start in the constructor, so items can be added
 * right away; after shutdown, new items are dropped.
 */
package com.huawei.talc.impl;

import com.huawei.talc.bean.SLAData;
import com.huawei.talc.bean.SLAItem;
import com.huawei.talc.save.Save;
import com.huawei.talc.save.filesave.TalcLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.Logger;

public final class SLADataProcessor {
    private static final Logger logger = TalcLoggerFactory.getLogger("com.huawei.cbblog");
    /* NOTICE 请勿随意更改SEND_THREAD_COUNT的值 */
    private static final int SEND_THREAD_COUNT = 1;
    /**
     * Counts failed saves in a row; a successful save resets it to 0, and checkStop compares it
     * with 20.
     */
    private final AtomicInteger errorCount = new AtomicInteger(0);
    private Save saver = null;
    private final Map<String, SLAData> slaDatas = new ConcurrentHashMap<String, SLAData>();
    private final Queue<SLAData> failedDatas = new ConcurrentLinkedQueue<SLAData>();
    private final ScheduledExecutorService errorSLASendService = Executors.newSingleThreadScheduledExecutor();
    private final ScheduledExecutorService normalSLASendService = Executors.newScheduledThreadPool(SEND_THREAD_COUNT);
    private boolean isSendThdRunning = true;
    /**
     * Once slaDatas holds more than this many names, names whose queue is empty are removed during
     * a drain pass.
     */
    private static final int MAX_CACHE_SIZE = 1000;
    
    public SLADataProcessor(Save saver) {
        this.saver = saver;
        initSender();
    }
    
    private void initSender() {
        errorSLASendService.scheduleWithFixedDelay(new SLAErrorSend(), 10, 10, TimeUnit.SECONDS);
        for (int i = 0; i < SEND_THREAD_COUNT; i++) {
            normalSLASendService.schedule(new SLANormalSend(), 0, TimeUnit.SECONDS);
        }
    }
    
    final class SLANormalSend implements Runnable {
        final static int SIZE_OF_BATCH = 1000;
        final static int TIME_OUT = 10 * 1000;
        final static int RETRY_INTERVAL = 100;
        
        Map<String, SLAData> tmpDataMap = new HashMap<String, SLAData>();
        int tmpMapSize = 0;
        
        /**
         * 10000 / 100 gives 100 sleeps of 100 ms, so a batch that never fills is flushed after
         * roughly 10 seconds.
         */
        final static int MAX_RETRY = TIME_OUT / RETRY_INTERVAL;
        
        private boolean isEmpty() {
            boolean ret = true;
            for (Entry<String, SLAData> tmp : slaDatas.entrySet()) {
                if (!tmp.getValue().isEmpty()) {
                    ret = false;
                    break;
                }
            }
            return ret;
        }
        
        /**
         * Takes one item from each non-empty queue per pass, so one busy name cannot starve the
         * others. The limit is only checked between passes, so a batch can overshoot: with 999
         * items held and 5 non-empty queues, one pass ends at 1004. Returns false when the queues
         * run dry before a full batch.
         */
        private boolean isBatchFull() {
            while (!isEmpty() && this.tmpMapSize < SIZE_OF_BATCH) {
                int size = slaDatas.size();
                Set<Entry<String, SLAData>> entrySet = slaDatas.entrySet();
                Iterator<Entry<String, SLAData>> itr = entrySet.iterator();
                while (itr.hasNext()) {
                    Map.Entry<String, SLAData> entry = itr.next();
                    if (!entry.getValue().isEmpty()) {
                        SLAItem item = entry.getValue().poll();
                        if (null == item) {
                            continue;
                        }
                        if (tmpDataMap.containsKey(entry.getKey())) {
                            tmpDataMap.get(entry.getKey()).add(item);
                        } else {
                            SLAData data = new SLAData();
                            data.setServiceName(entry.getKey());
                            data.add(item);
                            tmpDataMap.put(entry.getKey(), data);
                        }
                        tmpMapSize++;
                    } else {
                        if (size > MAX_CACHE_SIZE) {
                            itr.remove();
                        }
                    }
                }
            }
            return tmpMapSize >= SIZE_OF_BATCH;
        }
        
        @Override
        public void run() {
            int tryCount = 0;
            boolean isBatchFullFlag = false;
            while (isSendThdRunning) {
                try {
                    isBatchFullFlag = isBatchFull();                    
                    // Sends when the batch is full, or after MAX_RETRY idle sleeps with whatever
                    // was collected; process does nothing if nothing was collected.
                    if (isBatchFullFlag || tryCount == MAX_RETRY) {
                        process();
                        // tryCount is reset only after a send, so the timeout counts sleeps since
                        // the last send, not since the last item arrived.
                        tryCount = 0;
                    } else {
                        try {
                            Thread.sleep(RETRY_INTERVAL);
                        } catch (InterruptedException e) {
                            logger.error("SLADataProcessor catch an InterruptedException");
                        }
                        tryCount++;
                    }
                } catch (Exception e) {                    
                    logger.error("SLADataProcessor catch an exception:" + e.getClass().getName());
                }
            }
        }
        
        private void process() {
            if (!tmpDataMap.isEmpty()) {
                // A return of 0 counts as success; any other value is a failure.
                if (0 == saver.saveTraceMessage(tmpDataMap.values())) {
                    errorCount.set(0);
                } else {
                    errorCount.getAndIncrement();
                    SLADataProcessor.this.checkStop();
                    // The failed batch's SLAData objects move to the retry queue; clearing
                    // tmpDataMap below only drops the map's references to them.
                    failedDatas.addAll(tmpDataMap.values());
                }
                tmpDataMap.clear();
                tmpMapSize = 0;
            }
        }
    }
    
    final class SLAErrorSend implements Runnable {
        
        @Override
        public void run() {
            // Sends the queue in chunks of up to 1000 SLAData objects; the return values are not
            // checked, so data that fails here is not queued again.
            List<SLAData> tmp = new ArrayList<SLAData>();
            while (!failedDatas.isEmpty()) {
                tmp.add(failedDatas.poll());
                if (tmp.size() == 1000) {
                    saver.saveTraceMessage(tmp);
                    tmp.clear();
                }
            }
            if (!tmp.isEmpty()) {
                saver.saveTraceMessage(tmp);
                tmp.clear();
            }
        }
    }
    
    /**
     * Runs shutdown off the sender thread, since shutdown waits up to 10 seconds for
     * normalSLASendService to terminate and the sender would otherwise be waiting on itself.
     */
    final class ErrorStop implements Runnable {
        @Override
        public void run() {
            shutdown();
        }
    }
    
    private void checkStop() {
        if (errorCount.get() >= 20) {
            Executors.newSingleThreadExecutor().execute(new ErrorStop());
        }
    }
    
    public void addSLAItem(String slaName, SLAItem slaItem) {
        if (!isSendThdRunning) {
            return;
        }
        SLAData slaData = slaDatas.get(slaName);
        if (slaData != null) {
            slaData.offer(slaItem);
        } else {
            slaData = new SLAData();
            slaData.setServiceName(slaName);
            // putIfAbsent settles a race between two callers creating the same name: the loser
            // offers into the winner's SLAData, so no item is lost.
            SLAData existing = slaDatas.putIfAbsent(slaName, slaData);
            (existing != null ? existing : slaData).offer(slaItem);
        }
    }
    
    public void shutdown() {
        logger.warn("normalSLASendService is stopping...");
        // Cleared first so addSLAItem stops accepting items and the sender loop exits after its
        // current step.
        isSendThdRunning = false;
        normalSLASendService.shutdownNow();
        try {
            normalSLASendService.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.error("normalSLASendService catch an InterruptedException");
        }
        // Items not yet sent and failed batches are discarded here, not flushed.
        slaDatas.clear(); 
        errorSLASendService.shutdownNow();
        failedDatas.clear();
        errorCount.set(0);
    }
}
