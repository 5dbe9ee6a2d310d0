/*
 * Periodically writes diagnostic state for a fixed set of named raft components to the log. init
 * first subscribes every name in ITEMS_CONCERNED into MATRIX_MAP, then starts a one-thread
 * scheduled pool that runs RaftMatrixThread every PERIOD seconds with no initial delay. Each run
 * logs the names whose flag is true and calls the matching log routine through
 * findCorrespondingLogFunc. subscribeMatrix and unsubscribeMatrix flip the flags between runs, and
 * stop shuts the pool down.
 */
package com.huawei.raft.server.core.service.impl;

import com.huawei.raft.RaftManager;
import com.huawei.raft.server.core.service.InitStoppableService;
import com.huawei.raft.server.handler.DataSyncHandler;
import com.huawei.raft.server.handler.RaftRequestHandler;
import com.huawei.raft.thread.DRRunnable;
import com.huawei.raft.thread.HaMonitorExecutorServiceUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Periodically logs the state of the subscribed raft items.
 */
public enum RaftMatrixServiceImpl implements InitStoppableService {
    /**
     * singleton instance
     */
    INSTANCE;

    private static final Logger LOGGER = LoggerFactory.getLogger(RaftMatrixServiceImpl.class);

    /**
     * Subscription flags keyed by component name; true means the name is logged on each run, while
     * false keeps the entry but skips it.
     */
    private static final Map<String, Boolean> MATRIX_MAP = new HashMap<>();

    /**
     * Whitelist of names accepted by subscribeMatrix; each one needs a matching case in
     * findCorrespondingLogFunc, or it reaches the default error branch there.
     */
    private static final List<String> ITEMS_CONCERNED = Arrays.asList("LocalContext",
        "DataSyncHandler", "ReadQueueConsumer", "WriteHandleThread",
        "RaftRequestHandler");

    private static final int PERIOD = 3;

    private ScheduledThreadPoolExecutor executorService;

    private static void subscribeAll() {
        ITEMS_CONCERNED.forEach(RaftMatrixServiceImpl::subscribeMatrix);
    }

    /**
     * subscribe raft items matrix.
     *
     * @param toSubscribeItem toSubscribe Item
     */
    public static void subscribeMatrix(String toSubscribeItem) {
        // Unknown names are rejected and never enter MATRIX_MAP, so the map only holds names from
        // ITEMS_CONCERNED; subscribing a name twice just sets true again.
        if (ITEMS_CONCERNED.contains(toSubscribeItem)) {
            MATRIX_MAP.put(toSubscribeItem, true);
            LOGGER.info("succeeded to subscribe matrix [{}].", toSubscribeItem);
        } else {
            LOGGER.error("failed to subscribe matrix [{}] as it's non-existing.", toSubscribeItem);
        }
    }

    @Override
    public void init() {
        subscribeAll();
        executorService = HaMonitorExecutorServiceUtil.getScheduledPoolByName(1, RaftMatrixThread.class.getSimpleName());
        executorService.scheduleAtFixedRate(new RaftMatrixThread(), 0, PERIOD, TimeUnit.SECONDS);
    }

    @Override
    public void stop() {
        stopThreadPool(executorService, RaftMatrixThread.class.getSimpleName());
        LOGGER.info("scheduledFuture RaftMatrixThread has been killed");
    }

    /**
     * unsubscribe raft items matrix.
     *
     * @param toUnsubscribeItem tounsubscribe item
     */
    public void unsubscribeMatrix(String toUnsubscribeItem) {
        // Only names already present can be unsubscribed; the entry is set to false rather than
        // removed, so a later subscribeMatrix can turn it back on.
        if (MATRIX_MAP.containsKey(toUnsubscribeItem)) {
            MATRIX_MAP.put(toUnsubscribeItem, false);
            LOGGER.info("succeeded to unsubscribe matrix [{}].", toUnsubscribeItem);
        } else {
            LOGGER.error("failed to unsubscribe matrix [{}] as it's non-existing.", toUnsubscribeItem);
        }
    }

    private void findCorrespondingLogFunc(String toLogItem) {
        // Maps a component name to its log routine; ReadQueueConsumer and WriteHandleThread both
        // go through DataHandleServiceImpl.
        switch (toLogItem) {
            case "LocalContext":
                RaftManager.INSTANCE.loadLocalContext().logLocalVars(RaftMatrixServiceImpl.class.getSimpleName());
                break;
            case "DataSyncHandler":
                DataSyncHandler.logDataSyncHandler();
                break;
            case "ReadQueueConsumer":
                DataHandleServiceImpl.INSTANCE.logReadQueueConsumer();
                break;
            case "WriteHandleThread":
                DataHandleServiceImpl.INSTANCE.logWriteQueueConsumer();
                break;
            case "RaftRequestHandler":
                RaftRequestHandler.logRaftRequestHandler();
                break;
            default:
                LOGGER.error("Unexpected value in RaftMatrixServiceImpl: [{}]", toLogItem);
        }
    }

    private class RaftMatrixThread extends DRRunnable {
        @Override
        public void runTask() {
            // The header filters the key set by its Boolean flag, so it lists only subscribed
            // names, and the loop below then logs that same set.
            LOGGER.info("matrix items:[{}], %n raft matrix below:",
                MATRIX_MAP.keySet().stream().filter(MATRIX_MAP::get).collect(Collectors.toList()));
            for (Map.Entry<String, Boolean> subscribedEntry : MATRIX_MAP.entrySet()) {
                if (subscribedEntry.getValue()) {
                    findCorrespondingLogFunc(subscribedEntry.getKey());
                }
            }
        }
    }
}
