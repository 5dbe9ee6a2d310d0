/*
 * Serves client key-value requests on the leader. solveRequest sends each request by operation to
 * a blocking watch wait, a members query, the write pool or the read pool, and the caller waits
 * for the task's RaftResponse. Reads and writes both work on a JSON deep copy of the last
 * committed tree. A write hands its modified copy and the next log index to DataSyncServiceImpl,
 * then replies and notifies watchers. init creates the pools, so it must run before requests
 * arrive; start stops and then inits. A scheduled task logs and clears per-minute read and write
 * counts.
 */
package com.huawei.raft.server.core.service.impl;

import com.huawei.aamonitor.server.config.EtcdParamConfigs;
import com.huawei.controller.dr.core.raft.bean.DataOperation;
import com.huawei.controller.dr.core.raft.bean.message.RaftRequest;
import com.huawei.raft.RaftManager;
import com.huawei.raft.bean.etcdbean.EtcdHeaders;
import com.huawei.raft.bean.etcdbean.EtcdNode;
import com.huawei.raft.bean.etcdbean.EtcdResponseMessages;
import com.huawei.raft.bean.etcdbean.EtcdResult;
import com.huawei.raft.bean.etcdbean.exception.EtcdErrorMessages;
import com.huawei.raft.bean.etcdbean.exception.EtcdException;
import com.huawei.raft.bean.message.LeaderInfo;
import com.huawei.raft.bean.message.request.DataLog;
import com.huawei.raft.bean.message.response.RaftResponse;
import com.huawei.raft.server.context.LocalContext;
import com.huawei.raft.server.core.dao.impl.TreeContent;
import com.huawei.raft.server.core.model.impl.SimpleMessageContainer;
import com.huawei.raft.server.core.service.InitStoppableService;
import com.huawei.raft.server.core.service.bean.WatchFutureItem;
import com.huawei.raft.server.core.service.bean.WatchInfo;
import com.huawei.raft.thread.DRRunnable;
import com.huawei.raft.thread.HaMonitorExecutorServiceUtil;
import com.huawei.raft.thread.abortpolicyparams.AbortPoolParamsLarge;
import com.huawei.raft.thread.abortpolicyparams.AbortSinglePoolParams;
import com.huawei.raft.utils.StringPureUtils;

import io.netty.channel.ChannelHandlerContext;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * description: data handle service
 **/
public enum DataHandleServiceImpl implements InitStoppableService {
    INSTANCE;

    private static final Logger LOGGER = LoggerFactory.getLogger(DataHandleServiceImpl.class);

    /**
     * Loaded once at class initialization; it supplies the leader id, local instance id and term
     * used in every response.
     */
    private static final LocalContext LOCAL_CONTEXT = RaftManager.INSTANCE.loadLocalContext();

    /**
     * Incremented when a request is routed, even if it is later rejected; cleared each minute by
     * the statistics task and by stop.
     */
    private static final AtomicLong WRITE_COUNT = new AtomicLong(0);

    private static final AtomicLong READ_COUNT = new AtomicLong(0);

    private static final int CORE_SIZE = 1;

    private ThreadPoolExecutor dataHandleServiceThreadPool;

    /**
     * raft queue thread pool
     */
    private ThreadPoolExecutor raftQueueThreadPool;

    /**
     * raft read thread pool
     */
    private ThreadPoolExecutor raftReadThreadPool;

    private ScheduledThreadPoolExecutor readWriteMonitor;

    @Override
    public void init() {
        // Runs before the pools exist, so no write can take an index until the counter matches the
        // committed state.
        resetGlobalIndex();
        dataHandleServiceThreadPool = HaMonitorExecutorServiceUtil
                .getThreadPoolByName(new AbortPoolParamsLarge(DataHandleServiceImpl.class.getSimpleName()));
        // Each pool is registered under its task class's simple name, and stop passes the same
        // name to unregister it.
        raftQueueThreadPool = HaMonitorExecutorServiceUtil
                .getThreadPoolByName(new AbortSinglePoolParams(WriteHandleThread.class.getSimpleName()));
        raftReadThreadPool = HaMonitorExecutorServiceUtil
                .getThreadPoolByName(new AbortPoolParamsLarge(ReadHandleThread.class.getSimpleName()));
        readWriteMonitor = HaMonitorExecutorServiceUtil.getScheduledPoolByName(CORE_SIZE,
                WriteReadStatisticsThread.class.getSimpleName());
        // The first report runs at once, then every minute. Its count covers requests made since
        // the last reset.
        readWriteMonitor.scheduleAtFixedRate(new WriteReadStatisticsThread(), 0, 1, TimeUnit.MINUTES);
    }

    @Override
    public void stop() {
        // Counters are zeroed so that the next init's reports do not include requests from before
        // the stop.
        WRITE_COUNT.getAndSet(0);
        READ_COUNT.getAndSet(0);
        stopThreadPool(dataHandleServiceThreadPool, DataHandleServiceImpl.class.getSimpleName());
        stopThreadPool(raftQueueThreadPool, WriteHandleThread.class.getSimpleName());
        stopThreadPool(raftReadThreadPool, ReadHandleThread.class.getSimpleName());
        // A ScheduledThreadPoolExecutor is a ThreadPoolExecutor, so the same helper shuts it down
        // and unregisters it.
        stopThreadPool(readWriteMonitor, WriteReadStatisticsThread.class.getSimpleName());
        LOGGER.info("{} is stopped", this.getClass().getSimpleName());
    }

    private void resetGlobalIndex() {
        // The committed log's globalIndex becomes the TreeContent counter's new starting point.
        long globalIndex = SimpleMessageContainer.INSTANCE.getLastCommittedLog().getGlobalIndex();
        TreeContent.resetGlobalIndex(globalIndex);
        LOGGER.info("init global index as [{}]", globalIndex);
    }

    /**
     * solve Etcd request
     *
     * @param raftRequest as etcd request
     * @param ctx client ChannelHandlerContext
     * @return etcd response
     */
    public RaftResponse solveRequest(RaftRequest raftRequest, ChannelHandlerContext ctx) {
        // An operation with no case gets a failure response instead of an exception.
        switch (raftRequest.getOperation()) {
            case START_WATCH:
                return waitWatchResponse(raftRequest, ctx);
            case ETCD_MEMBERS:
                return etcdMembersResponseQuery();
            case DELETE:
            case DELETE_DIR:
            case ADD:
            case CREATE_ORDER_KEY:
            case CREATE_DIR:
            case COMPARE_AND_SWAP:
            case PERM:
                // Every mutating operation shares the write path and its sync step.
                return waitForWriteHandle(raftRequest);
            case GET:
            case LIST:
            case LIST_EXPIRATION:
                return waitForReadHandle(raftRequest);
            default:
                return new RaftResponse(Boolean.FALSE, EtcdErrorMessages
                        .generateUnknownOperationMsg(raftRequest, "solveRequest"));
        }
    }

    public RaftResponse waitForWriteHandle(RaftRequest raftRequest) {
        WRITE_COUNT.getAndIncrement();
        return waitForHandle(raftRequest, raftQueueThreadPool, new WriteHandleThread(raftRequest));
    }

    public RaftResponse waitForReadHandle(RaftRequest raftRequest) {
        READ_COUNT.getAndIncrement();
        return waitForHandle(raftRequest, raftReadThreadPool, new ReadHandleThread(raftRequest));
    }

    private RaftResponse waitForHandle(RaftRequest raftRequest, ThreadPoolExecutor raftReadThreadPoolExecutor,
            Callable<RaftResponse> callable) {
        // After stop has shut the pools down, this returns a failure instead of letting submit
        // reject the task.
        if (raftReadThreadPoolExecutor.isShutdown()) {
            return new RaftResponse(Boolean.FALSE, "failed to sync because leader is changing");
        }
        Future<RaftResponse> submit = raftReadThreadPoolExecutor.submit(callable);
        // This one configured timeout, in milliseconds, bounds both reads and writes. With 3000,
        // the caller waits at most 3 s for a result.
        int writeQueueTimeout = EtcdParamConfigs.ETCD_PARAMS_CONFIG.getWriteQueueTimeout();
        try {
            RaftResponse raftResponse = submit.get(writeQueueTimeout, TimeUnit.MILLISECONDS);
            // An error carried inside a response is only logged; the response still goes back to
            // the caller unchanged.
            if (raftResponse.getEtcdException() != null) {
                LOGGER.info("trying to send raftResponse with error code:[{}]", raftResponse.getEtcdException()
                        .getErrorCode());
            }
            return raftResponse;
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            // cancel(true) stops a queued task from starting and interrupts a running one. The
            // caller gets a failure response in every case.
            submit.cancel(true);
            return new RaftResponse(Boolean.FALSE, EtcdErrorMessages.generateExceptionFoundMsg(raftRequest, e,
                    "watchForHandle"));
        }
    }

    private RaftResponse etcdMembersResponseQuery() {
        try {
            // Reads the committed tree itself, not a copy, and reports the current leader's id
            // with the member list.
            TreeContent lastCommittedTreeContent = SimpleMessageContainer.INSTANCE.getLastCommittedLog().getContent();
            return new RaftResponse(Boolean.TRUE, "succeeded to get members",
                    lastCommittedTreeContent.listMembers(), LOCAL_CONTEXT.getLeaderInfo().get().getLeaderInstanceId());
        } catch (EtcdException etcdException) {
            return new RaftResponse(Boolean.FALSE, etcdException);
        }
    }

    /**
     * solve watch request
     */
    private RaftResponse waitWatchResponse(RaftRequest raftRequest, ChannelHandlerContext ctx) {
        // The future is completed only outside this method, and get() below has no timeout, so
        // this thread waits until then.
        CompletableFuture<RaftResponse> singleWatchFuture = new CompletableFuture<>();
        int failTimeInterval = EtcdParamConfigs.ETCD_PARAMS_CONFIG.getFailTimeInterval();
        // The deadline is stored with the item. Example: now 10000 plus interval 5000 gives 15000.
        long watchFailTime = new Date().getTime() + failTimeInterval;
        WatchInfo watchInfo = StringPureUtils.parseObject(raftRequest.getContent(), WatchInfo.class);
        // Unparseable content returns before anything is registered, so nothing is left to clean
        // up.
        if (watchInfo == null) {
            return new RaftResponse(Boolean.FALSE, "failed to convert input to given Object");
        }
        // The item is registered before blocking, so it can be found and completed while this
        // thread waits.
        putFutureInWatchMonitor(raftRequest, ctx, singleWatchFuture, watchFailTime, watchInfo);
        try {
            return singleWatchFuture.get();
        } catch (InterruptedException | ExecutionException e) {
            // On interrupt or exceptional completion, the entry is removed so that it does not
            // stay in the map.
            watchRemoveHandle(watchInfo);
            return new RaftResponse(Boolean.FALSE, EtcdErrorMessages.generateExceptionFoundMsg(raftRequest, e,
                    "singeWatchFuture"));
        } finally {
            // Runs on every exit after registration. The early failure above is outside the try
            // and logs nothing.
            logWatchMonitorStatus();
        }
    }

    private void logWatchMonitorStatus() {
        WatchServiceImpl.INSTANCE.logKeysStatus();
    }

    private void watchRemoveHandle(WatchInfo watchInfo) {
        WatchServiceImpl.WATCH_FUTURE_ITEM_MAP.remove(watchInfo);
    }

    private void putFutureInWatchMonitor(RaftRequest raftRequest, ChannelHandlerContext ctx,
            CompletableFuture<RaftResponse> singleWatchFuture, long watchFailTime, WatchInfo watchInfo) {
        WatchServiceImpl.WATCH_FUTURE_ITEM_MAP.put(watchInfo, new WatchFutureItem(raftRequest, singleWatchFuture,
                watchFailTime, ctx));
    }

    /**
     * Shared body of every read and write. It copies the committed tree, applies the operation to
     * the copy, and for writes syncs the copy before answering.
     */
    private RaftResponse readWriteQuery(RaftRequest raftRequest, boolean writeQuery) {
        DataLog lastCommittedLog = SimpleMessageContainer.INSTANCE.getLastCommittedLog();

        // work on a deep copy so the committed content stays untouched until synced
        TreeContent lastCommittedTreeContent =
                StringPureUtils.parseObject(StringPureUtils.toJsonString(lastCommittedLog.getContent()),
                        TreeContent.class);
        // Null when the JSON round trip fails; no operation has been applied yet.
        if (lastCommittedTreeContent == null) {
            return new RaftResponse(Boolean.FALSE, "failed to convert input to given Object");
        }
        try {
            // Domain failures such as a missing key arrive as EtcdException and are turned into a
            // failure response below.
            EtcdNode queriedNode =
                    etcdNodeResponseSwitch(lastCommittedTreeContent, raftRequest.getContent(),
                            raftRequest.getOperation(), recursiveOrPreExist(raftRequest));
            // Starts at the committed log index. A write's sync increments it, so a write on index
            // 41 syncs and reports 42, while a read reports 41.
            AtomicInteger raftIndex = new AtomicInteger(lastCommittedLog.getLogIndex());
            // The OR short-circuits, so reads never sync. A write succeeds only if the sync
            // returns true.
            if (!writeQuery || commitAndSyncPerm(raftRequest, lastCommittedTreeContent, queriedNode, raftIndex)) {
                RaftResponse response = goodResponse(raftRequest, queriedNode, raftIndex);
                // The caller's response is built first; watchers get a separate response built
                // from the changed node.
                if (writeQuery) {
                    // a delete finds no node: the watchers get the request's key, as an expiry gives them
                    EtcdNode changed = queriedNode != null ? queriedNode
                            : EtcdNode.privateBuilder().key(raftRequest.getContent()).build();
                    WatchServiceImpl.INSTANCE.notifyWatchers(changed.getKey(),
                            goodResponse(raftRequest, changed, raftIndex));
                }
                return response;
            } else {
                // On a failed sync the modified copy is dropped; the committed log is not touched
                // here.
                return new RaftResponse(Boolean.FALSE, new EtcdException("Synchronization failed, "
                        + "inner cluster sync error."));
            }
        } catch (EtcdException etcdException) {
            LOGGER.warn("failed to [{}]:[{}] with exception:[{}], errorCode:[{}]", raftRequest.getOperation(),
                    raftRequest.getContent(), etcdException.getMessage(), etcdException.getErrorCode());
            return new RaftResponse(Boolean.FALSE, etcdException);
        }
    }

    private RaftResponse goodResponse(RaftRequest raftRequest, EtcdNode queriedNode, AtomicInteger raftIndex) {
        EtcdHeaders etcdHeaders = creatEtcdHeaders(raftIndex);
        // The action is the operation name in lower case, for example COMPARE_AND_SWAP becomes
        // "compare_and_swap". Locale.ROOT keeps this independent of the default locale.
        return new RaftResponse(Boolean.TRUE,
                EtcdResponseMessages.generateSuccessMsg(raftRequest.getOperation()), new EtcdResult(etcdHeaders,
                raftRequest.getOperation().toString().toLowerCase(Locale.ROOT), null, queriedNode),
                LOCAL_CONTEXT.getLeaderInfo().get().getLeaderInstanceId());
    }

    private boolean recursiveOrPreExist(RaftRequest raftRequest) {
        // A null flag counts as false, which avoids a NullPointerException from unboxing.
        return raftRequest.getRecursiveOrPreExist() != null && raftRequest.getRecursiveOrPreExist();
    }

    private boolean commitAndSyncPerm(RaftRequest raftRequest, TreeContent lastCommittedTreeContent,
            EtcdNode queriedNode, AtomicInteger raftIndex) {
        // incrementAndGet changes the shared counter, so the headers built afterwards carry the
        // synced index.
        return DataSyncServiceImpl.INSTANCE.dataSyncSenderTask(raftRequest, raftIndex
                .incrementAndGet(), lastCommittedTreeContent, queriedNode);
    }

    private EtcdHeaders creatEtcdHeaders(AtomicInteger raftIndex) {
        // The first header field is left null. The term is widened to long and the index is boxed
        // as Long.
        return new EtcdHeaders(null, LOCAL_CONTEXT.getLocalInstanceId(), (long) LOCAL_CONTEXT
                .getTerm().get(), Long.valueOf(raftIndex.longValue()));
    }

    private EtcdNode etcdNodeResponseSwitch(TreeContent lastCommittedTreeContent, String requestContent,
            DataOperation dataOperation, boolean recursiveOrPreExist) throws EtcdException {
        // Every case works on the caller's copy. DELETE and DELETE_DIR return null, so their watch
        // notice uses the request's key.
        switch (dataOperation) {
            case DELETE:
                lastCommittedTreeContent.delete(requestContent);
                return null;
            case ADD:
            // PERM is stored the same way as ADD.
            case PERM:
                return lastCommittedTreeContent.appendKV(requestContent);
            case CREATE_ORDER_KEY:
                return lastCommittedTreeContent.createOrderKey(requestContent);
            case COMPARE_AND_SWAP:
                return lastCommittedTreeContent.compareAndSwap(requestContent, recursiveOrPreExist);
            case GET:
                return lastCommittedTreeContent.queryKey(requestContent);
            case LIST:
                return lastCommittedTreeContent.queryList(requestContent);
            case LIST_EXPIRATION:
                return lastCommittedTreeContent.queryListExpiration();
            case CREATE_DIR:
                return lastCommittedTreeContent.createDir(requestContent);
            case DELETE_DIR:
                lastCommittedTreeContent.deleteDir(requestContent, recursiveOrPreExist);
                return null;
            default:
                // START_WATCH and ETCD_MEMBERS never reach here through solveRequest. This
                // exception is not an EtcdException, so it reaches waitForHandle as an
                // ExecutionException.
                throw new IllegalStateException("Unexpected value: " + dataOperation);
        }
    }

    /**
     * logWriteQueueConsumer
     */
    public void logWriteQueueConsumer() {
        // Counts queued tasks only; a task that is already running is not included.
        LOGGER.info("CRUCIAL:total write tasks in request queue: [{}] ", raftQueueThreadPool.getQueue().size());
    }

    /**
     * logReadQueueConsumer
     */
    public void logReadQueueConsumer() {
        LOGGER.info("CRUCIAL:total read tasks in request queue: [{}] ", raftReadThreadPool.getQueue().size());
    }

    /**
     * write task
     */
    public class WriteHandleThread implements Callable<RaftResponse> {
        private final RaftRequest raftRequest;

        WriteHandleThread(RaftRequest raftRequest) {
            this.raftRequest = raftRequest;
        }

        @Override
        public RaftResponse call() {
            LOGGER.debug("solving write request: [{}]:[{}]:[{}]", raftRequest.getGuestIndex(), raftRequest
                    .getOperation(), raftRequest.getContent());
            // Runs the full write path: modify the copy, sync it, reply and notify watchers.
            return readWriteQuery(raftRequest, true);
        }
    }

    /**
     * read task
     */
    private class ReadHandleThread implements Callable<RaftResponse> {
        private final RaftRequest raftRequest;

        ReadHandleThread(RaftRequest raftRequest) {
            this.raftRequest = raftRequest;
        }

        @Override
        public RaftResponse call() {
            // Only the exact content "/healthAimed" takes the health path. It skips the tree copy
            // and reports the last committed index.
            if ("/healthAimed".equals(raftRequest.getContent())) {
                LOGGER.debug("solving health check request: [{}]:[{}]:[{}]", raftRequest.getGuestIndex(), raftRequest
                        .getOperation(), raftRequest.getContent());
                return healthCheckResponse();
            } else {
                LOGGER.debug("solving read request: [{}]:[{}]:[{}]", raftRequest.getGuestIndex(), raftRequest
                        .getOperation(), raftRequest.getContent());
                return readWriteQuery(raftRequest, false);
            }
        }

        private RaftResponse healthCheckResponse() {
            EtcdHeaders etcdHeaders = creatEtcdHeaders(new AtomicInteger(SimpleMessageContainer
                    .INSTANCE.getLastCommittedLog().getLogIndex()));
            return new RaftResponse(Boolean.TRUE, "health check operation succeeded.", new EtcdResult(etcdHeaders,
                    "health check", null, null), LOCAL_CONTEXT.getLeaderInfo().get().getLeaderInstanceId());
        }
    }

    private static class WriteReadStatisticsThread extends DRRunnable {
        @Override
        public void runTask() {
            // getAndSet reads and clears in one atomic step, so a request counted in between goes
            // into the next minute's total.
            LOGGER.info("write requests in last one minute are [{}]", WRITE_COUNT.getAndSet(0));
            LOGGER.info("read requests in last one minute are [{}]", READ_COUNT.getAndSet(0));
        }
    }
}
