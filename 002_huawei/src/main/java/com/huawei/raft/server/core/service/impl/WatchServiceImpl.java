/*
 * Tracks keys that have a time-to-live in the last committed data log, deletes them once they
 * expire and completes pending watch futures. init first shifts each TTL node's fresh date by the
 * clock difference reported by the data container, then schedules WatchCheckTask at the configured
 * interval and seeds watchedExpireNodes. Each task run rescans the committed tree for TTL nodes,
 * expires those past freshDate plus ttl seconds through doExpireHandle, and fails watches whose
 * fail date has passed. notifyWatchers completes and removes the watches that match a changed key
 * in the public WATCH_FUTURE_ITEM_MAP.
 */
package com.huawei.raft.server.core.service.impl;

import com.huawei.aamonitor.server.config.EtcdParamConfigs;
import com.huawei.raft.bean.etcdbean.EtcdNode;
import com.huawei.raft.bean.etcdbean.EtcdResult;
import com.huawei.raft.bean.etcdbean.exception.EtcdException;
import com.huawei.raft.bean.message.request.DataLog;
import com.huawei.raft.bean.message.response.RaftResponse;
import com.huawei.raft.server.core.model.DataContainer;
import com.huawei.raft.server.core.model.impl.SimpleMessageContainer;
import com.huawei.raft.server.core.service.InitStoppableService;
import com.huawei.raft.server.core.service.bean.WatchFutureItem;
import com.huawei.raft.server.core.service.bean.WatchInfo;
import com.huawei.raft.thread.DRRunnable;
import com.huawei.raft.thread.HaMonitorExecutorServiceUtil;
import com.huawei.raft.utils.EtcdNodeUtils;
import com.huawei.raft.utils.StringPureUtils;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service for check for ttl and clear-up keys
 */
public enum WatchServiceImpl implements InitStoppableService {
    /**
     * singleton instance
     */
    INSTANCE;

    /**
     * watchers needed to be accessed
     */
    public static final Map<WatchInfo, WatchFutureItem> WATCH_FUTURE_ITEM_MAP = new ConcurrentHashMap<>();

    /**
     * Milliseconds per second; TTLs are held in seconds and dates in milliseconds.
     */
    private static final long MILLI = 1000L;

    private static final int CORE_POOL_SIZE = 1;

    private static final Logger LOGGER = LoggerFactory.getLogger(WatchServiceImpl.class);

    /**
     * Throttles repeated log lines to one in every 60 calls, counted by COUNT_NOTE_ALL_NODES and
     * COUNT_LOG.
     */
    private static final int MODULO = 60;

    private final DataContainer dataContainer = SimpleMessageContainer.INSTANCE;

    private static final AtomicLong COUNT_NOTE_ALL_NODES = new AtomicLong(0);

    private static final AtomicLong COUNT_LOG = new AtomicLong(0);

    /**
     * Current TTL nodes to check. findTtlNodes replaces the whole list on each scan, so a node
     * added through addExpireWatch stays only if the committed tree still yields it on the next
     * scan.
     */
    private static List<EtcdNode> watchedExpireNodes = new CopyOnWriteArrayList<>();

    private ScheduledThreadPoolExecutor watchMonitor;

    @Override
    public void init() {
        // Adjusting the TTLs must happen before the check task is scheduled; otherwise the first
        // run would compare unadjusted fresh dates with local time.
        judgeTimeDiff();
        LOGGER.info("try to initialize scheduled task watchFuture.");
        long watchCheckInterval = EtcdParamConfigs.ETCD_PARAMS_CONFIG.getWatchCheckInterval();
        watchMonitor = HaMonitorExecutorServiceUtil
            .getScheduledPoolByName(CORE_POOL_SIZE, WatchCheckTask.class.getSimpleName());
        watchMonitor.scheduleAtFixedRate(new WatchCheckTask(), 0, watchCheckInterval, TimeUnit.MILLISECONDS);
        LOGGER.info("end to initialize scheduled task watchFuture.");
        // Seeds watchedExpireNodes from the committed tree right after scheduling; the task also
        // rescans at the start of every run.
        findTtlNodes();
        LOGGER.info("init clear timer task has been done.");
    }

    @Override
    public void stop() {
        stopThreadPool(watchMonitor, WatchCheckTask.class.getSimpleName());
        LOGGER.info("WatchServiceImpl is stopped");
    }

    /**
     * judge the time diff and shift the expiration of the ttl nodes by it
     */
    private void judgeTimeDiff() {
        long diffTimeLong = this.dataContainer.getDiffTimeLong();
        // This check runs before the zero shortcut, so a stale log still gets a warning even when
        // no adjustment is applied.
        judgeLogNewEnough(diffTimeLong);
        if (diffTimeLong == 0L) {
            LOGGER.info("no time difference is found, no need to adjust nodes' expiration");
            return;
        }
        DataLog lastCommittedLog = this.dataContainer.getLastCommittedLog();
        DataLog newDataLog = refreshTtls(lastCommittedLog, diffTimeLong);
        LOGGER.info("all nodes are refreshed with time diff [{}] milliseconds", diffTimeLong);
        // refreshTtls changes the nodes inside the last committed log and returns that same log,
        // so this commit stores the shifted dates.
        this.dataContainer.commit(newDataLog);
    }

    private void judgeLogNewEnough(long diffTimeLong) {
        long recoveryPoint = calcRecoveryPoint(diffTimeLong);
        long maxAcceptableRP = EtcdParamConfigs.ETCD_PARAMS_CONFIG.getMaxAcceptableRP();
        if (recoveryPoint > maxAcceptableRP) {
            LOGGER.warn("last committed log may be too late!! time diff judge may be inaccurate!!!");
        }
    }

    /**
     * Estimates how long ago the last log arrived, in local time. Adding diffTimeLong to the
     * sender time gives the local receipt time, and the gap from then to now is returned. For
     * example, sender time 1000, diff 200 and now 5200 give a receipt time of 1200 and a recovery
     * point of 4000 ms. Math.addExact throws ArithmeticException on long overflow.
     */
    private long calcRecoveryPoint(long diffTimeLong) {
        // Logged in whole seconds; integer division drops the remainder.
        LOGGER.warn(" diffTimeLong [{}]", diffTimeLong / MILLI);
        long lastSenderTime = this.dataContainer.getLastCommittedLog().getSenderTimeLong();
        LOGGER.warn(" lastSenderTime [{}]", new Date(lastSenderTime));
        long lastReceivedLocalTime = Math.addExact(lastSenderTime, diffTimeLong);
        LOGGER.warn(" lastReceivedLocalTime [{}]", new Date(lastReceivedLocalTime));
        long recoveryPoint = (new Date().getTime() - lastReceivedLocalTime);
        LOGGER.warn("recovery point is around [{}] milliseconds", recoveryPoint);
        return recoveryPoint;
    }

    private DataLog refreshTtls(DataLog lastCommittedLog, long diffTimeLong) {
        EtcdNode rootNode = lastCommittedLog.getContent().getRootNode();
        List<EtcdNode> ttlNodes = EtcdNodeUtils.findAllToExpireNodes(rootNode);
        for (EtcdNode singleTtlNode : ttlNodes) {
            long oldExpireTime = singleTtlNode.getFreshDate();
            // Shifts each fresh date by the clock difference and recomputes the expiration string
            // as fresh date plus ttl seconds. For example, fresh date 10000, diff 500 and ttl 5
            // give 10500 and an expiration at 15500 ms.
            long newFreshDate = Math.addExact(oldExpireTime, diffTimeLong);
            singleTtlNode.setFreshDate(newFreshDate);
            singleTtlNode.setExpiration(new Date(newFreshDate + singleTtlNode.getTtl() * MILLI).toString());
        }
        LOGGER.info("refreshed ttls are: {}", StringPureUtils.toStringNodes(ttlNodes));
        return lastCommittedLog;
    }

    /**
     * scan for all to expire nodes
     */
    public void findTtlNodes() {
        EtcdNode rootNode = this.dataContainer.getLastCommittedLog().getContent().getRootNode();
        List<EtcdNode> toBeWatchedNodes = EtcdNodeUtils.findAllToExpireNodes(rootNode);
        logDownTtlNodes(toBeWatchedNodes);
        // Only keys are compared, so a node counts as new when its key was absent from the
        // previous scan; this set is used only to decide what to log.
        Set<String> watchedKeys = watchedExpireNodes.stream().map(EtcdNode::getKey).collect(Collectors.toSet());
        List<EtcdNode> newWatchNodes =
            toBeWatchedNodes.stream().filter(node -> !watchedKeys.contains(node.getKey())).collect(Collectors.toList());
        if (!newWatchNodes.isEmpty()) {
            LOGGER.info("scanned new key to be put into expire nodes [{}]",
                StringPureUtils.toStringNodes(newWatchNodes));
        }
        // The whole list is replaced, which drops keys that no longer appear in the tree.
        watchedExpireNodes = toBeWatchedNodes;
    }

    private void logDownTtlNodes(List<EtcdNode> toBeWatchedNodes) {
        // getAndIncrement tests the value before it is incremented, so the first call logs, and so
        // does every 60th call after it.
        if ((COUNT_NOTE_ALL_NODES.getAndIncrement() % MODULO) == 0) {
            LOGGER.debug("count:[{}] find to expire nodes: [{}]",
                COUNT_NOTE_ALL_NODES.get(), StringPureUtils.toStringNodes(toBeWatchedNodes));
        }
    }

    /**
     * log watch keys in cluster
     */
    public void logKeysStatus() {
        LOGGER.info("[{}] keys in watch in cluster:{}", WATCH_FUTURE_ITEM_MAP.size(),
            WATCH_FUTURE_ITEM_MAP.keySet().stream().map(WatchInfo::getKey).collect(Collectors.toList()));
    }

    /**
     * add expire watch item on expire node
     *
     * @param etcdNode expire node
     */
    public void addExpireWatch(EtcdNode etcdNode) {
        // A node with the same key replaces the older entry, keeping one node per key; only a key
        // that is not yet watched is logged.
        if (watchedExpireNodes.stream().anyMatch(node -> node.getKey().equals(etcdNode.getKey()))) {
            watchedExpireNodes.removeIf(node -> node.getKey().equals(etcdNode.getKey()));
        } else {
            LOGGER.info("key [{}] is put into watchMonitor for new [expire] watch, {}",
                etcdNode.getKey(), StringPureUtils.toStringNodes(Collections.singletonList(etcdNode)));
        }
        watchedExpireNodes.add(etcdNode);
    }

    /**
     * delete key when time out
     *
     * @param etcdNode this node
     */
    public void doExpireHandle(EtcdNode etcdNode) {
        DataLog lastCommittedLog = this.dataContainer.getLastCommittedLog();
        // Delete, expire log record and commit run in this order, so the committed log no longer
        // holds the key before the watchers are told.
        lastCommittedLog.getContent().delete(etcdNode.getKey());
        DataLog.addNewExpireLog(etcdNode);
        this.dataContainer.commit(lastCommittedLog);
        LOGGER.info("timer task for key [{}] is deleted", etcdNode.getKey());
        // Watchers get a success response whose EtcdResult is built from the expired node and a
        // new node that holds only its key.
        notifyWatchers(etcdNode.getKey(), new RaftResponse(Boolean.TRUE, "expired", new EtcdResult(null, "expire",
            etcdNode, EtcdNode.privateBuilder().key(etcdNode.getKey()).build()), (String) null));
    }

    /**
     * complete the watches on a changed key, recursive watches also on the keys below it
     *
     * @param changedKey changed key
     * @param response response sent back to the watchers
     */
    public void notifyWatchers(String changedKey, RaftResponse response) {
        // removeIf completes and drops each matching watch in one pass, so a watch fires at most
        // once. A non-recursive watch matches only its exact key, while a recursive one also
        // matches the keys under it. For example, watch /a matches /a/b through the /a/ prefix but
        // does not match /ab.
        WATCH_FUTURE_ITEM_MAP.entrySet().removeIf(entry -> {
            String watchKey = entry.getKey().getKey();
            boolean changed = changedKey.equals(watchKey) || (entry.getKey().isRecursive()
                && changedKey.startsWith(watchKey.endsWith("/") ? watchKey : watchKey + "/"));
            if (changed) {
                entry.getValue().getSingleWatchFuture().complete(response);
            }
            return changed;
        });
    }

    private class WatchCheckTask extends DRRunnable {
        @Override
        public void runTask() {
            // Rescans first, so the expiry loop sees nodes committed since the last run.
            WatchServiceImpl.this.findTtlNodes();
            long nowTime = new Date().getTime();
            Iterator<EtcdNode> iteratorExpireNodes = WatchServiceImpl.watchedExpireNodes.iterator();
            while (iteratorExpireNodes.hasNext()) {
                EtcdNode next = iteratorExpireNodes.next();
                // The deadline is freshDate plus ttl seconds, in milliseconds, and a node already
                // counts as expired at the exact deadline; for example, fresh date 10000 and ttl 5
                // expire at 15000.
                if (nowTime >= (next.getFreshDate() + (next.getTtl() * MILLI))) {
                    LOGGER.info("expire node:[{}]", next);
                    WatchServiceImpl.this.doExpireHandle(next);
                    WatchServiceImpl.watchedExpireNodes.remove(next);
                }
            }
            if ((COUNT_LOG.getAndIncrement() % MODULO) == 0) {
                LOGGER.info("finished cleaning expired nodes with ttl, start to send back for watches.");
            }
            Iterator<Map.Entry<WatchInfo, WatchFutureItem>> iteratorFuture =
                WatchServiceImpl.WATCH_FUTURE_ITEM_MAP.entrySet().iterator();
            while (iteratorFuture.hasNext()) {
                Map.Entry<WatchInfo, WatchFutureItem> next = iteratorFuture.next();
                // A watch whose fail date is before the same nowTime used for expiry is completed
                // with a failed response carrying WATCH_TIMEOUT_CODE, then removed through the
                // iterator.
                if (next.getValue().getWatchFailDate() < nowTime) {
                    WatchFutureItem watchFutureItem = next.getValue();
                    String msg = String.format(Locale.ROOT, "watcher timeout for request [%s]:[%s]",
                        watchFutureItem.getRaftRequest().getOperation(), watchFutureItem.getRaftRequest().getContent());
                    LOGGER.info(msg);
                    watchFutureItem.getSingleWatchFuture()
                        .complete(new RaftResponse(false, new EtcdException(msg, EtcdException.WATCH_TIMEOUT_CODE)));
                    iteratorFuture.remove();
                }
            }
        }
    }
}
