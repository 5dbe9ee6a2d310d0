/*
 * Runs the leader side of data replication. A single-thread scheduler re-sends the last committed
 * log to the followers on a fixed interval and only warns when no majority accepts it.
 * dataSyncSenderTask commits a freshly built log on the leader and, for PERM operations, also
 * persists the changed node to file and needs the followers' acceptance. Both paths count
 * acceptances through askForDataSync, which adds one for the leader itself. The count is compared
 * against the size of the cluster map, so a count equal to that size means every node accepted.
 */
package com.huawei.raft.server.core.service.impl;

import com.huawei.aamonitor.server.config.EtcdParamConfigs;
import com.huawei.controller.dr.core.raft.bean.DataOperation;
import com.huawei.controller.dr.core.raft.bean.message.RaftRequest;
import com.huawei.raft.RaftManager;
import com.huawei.raft.bean.etcdbean.EtcdNode;
import com.huawei.raft.bean.message.request.DataLog;
import com.huawei.raft.bean.message.response.DataSyncResponse;
import com.huawei.raft.client.clientutils.ArbiterBlockSocketClient;
import com.huawei.raft.client.inner.DataSyncSenderClients;
import com.huawei.raft.server.context.LocalContext;
import com.huawei.raft.server.core.dao.impl.TreeContent;
import com.huawei.raft.server.core.model.impl.SimpleMessageContainer;
import com.huawei.raft.server.core.service.InitStoppableService;
import com.huawei.raft.thread.DRRunnable;
import com.huawei.raft.thread.HaMonitorExecutorServiceUtil;

import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * leader do data sync with followers
 *
 */
public enum DataSyncServiceImpl implements InitStoppableService {
    /**
     * instance
     */
    INSTANCE;


    private static final Logger LOGGER = LoggerFactory.getLogger(DataSyncServiceImpl.class);
    /**
     * Resolved once when the enum class loads and shared by the scheduled task and the write path.
     */
    private static final LocalContext LOCAL_CONTEXT = RaftManager.INSTANCE.loadLocalContext();
    /**
     * Assigned only by init and handed to stopThreadPool by stop.
     */
    private ScheduledThreadPoolExecutor executorService;

    @Override
    public void init() {
        // The pool is named after the task class, and the sync task is the only thing scheduled on
        // it.
        executorService = HaMonitorExecutorServiceUtil.getScheduledPoolByName(1,
                DatasyncSenderTask.class.getSimpleName());
        int leaderDataSyncSendInterval = EtcdParamConfigs.ETCD_PARAMS_CONFIG.getLeaderDataSyncSendInterval();
        // The first round fires immediately, then every configured number of milliseconds;
        // fixed-rate runs of one task never overlap, so a slow round only delays the next.
        executorService.scheduleAtFixedRate(new DatasyncSenderTask(),
                0L,
                leaderDataSyncSendInterval,
                TimeUnit.MILLISECONDS);
    }

    @Override
    public void stop() {
        stopThreadPool(executorService, DatasyncSenderTask.class.getSimpleName());
        LOGGER.info("scheduledFutureDataSync has been killed");
    }

    private class DatasyncSenderTask extends DRRunnable {
        @Override
        public void runTask() {
            // Each round sends the whole latest committed log, so followers receive the same log
            // again until a newer one is committed.
            DataLog lastCommittedLog = SimpleMessageContainer.INSTANCE.getLastCommittedLog();
            int dataSyncAcceptedNum = askForDataSync(lastCommittedLog);
            // Majority check: with 5 nodes, 5 / 2 = 2, so the leader plus one follower (2)
            // triggers the warning and 3 does not; nothing beyond the log entry happens.
            if (dataSyncAcceptedNum <= LOCAL_CONTEXT.getClusterMaps().size() / 2) {
                LOGGER.warn("data synchronization is not accepted by more than half nodes!!, log index:[{}]",
                        lastCommittedLog.getLogIndex());
            }
        }
    }

    /**
     * Returns the number of followers that accepted, as reported by DataSyncSenderClients, plus
     * one for the leader.
     */
    private int askForDataSync(DataLog dataLog) {
        Map<String, ArbiterBlockSocketClient<DataSyncResponse>> clientMap = LOCAL_CONTEXT
                .generateClients(DataSyncResponse.class, true);
        // the leader itself is counted as accepted
        return new DataSyncSenderClients(clientMap).sendRequest(dataLog) + 1;
    }

    /**
     * leader node data sync handle, if recognized as perm, leader will
     * handle the perm conf here.
     *
     * @param raftRequest raft request
     * @param msgIndex    message index
     * @param newContent  latest etcd content generated
     * @param queriedNode the changed etcd node but not set value yet
     * @return whether the data log is committed in the leader and, for a perm
     * operation, whether its persistence is accepted.
     */
    public boolean dataSyncSenderTask(RaftRequest raftRequest,
                                      int msgIndex,
                                      TreeContent newContent,
                                      EtcdNode queriedNode) {
        // The log is marked committed before the local commit is attempted, and the global index
        // is read from TreeContent at this moment.
        DataLog dataLog = DataLog.builder()
                .senderInstanceId(LOCAL_CONTEXT.getLocalInstanceId())
                .isCommitted(Boolean.TRUE)
                .content(newContent)
                .operation(raftRequest.getOperation())
                .logIndex(msgIndex)
                .globalIndex(TreeContent.getGlobalIndex().get())
                .changeNode(queriedNode)
                .leaderInfo(LOCAL_CONTEXT.getLeaderInfo().get())
                .build();
        // On a failed local commit no follower is contacted and PERM persistence is not attempted.
        if (!SimpleMessageContainer.INSTANCE.commit(dataLog)) {
            LOGGER.warn("failed to commit data in leader, index:[{}]", msgIndex);
            return false;
        }
        // if operation is perm, kv pair should be stored in written conf file.
        if (!DataOperation.PERM.equals(raftRequest.getOperation())) {
            // Non-PERM writes return without waiting for followers; they reach followers through
            // the scheduled sync rounds.
            return true;
        }
        // For PERM, the result depends on file persistence across the cluster, not only on the
        // local commit.
        return permOperationHandle(dataLog);
    }

    private boolean permOperationHandle(DataLog dataLog) {
        EtcdNode etcdNode = dataLog.getChangeNode();
        // Local persistence runs first, and its failure does not stop the followers from being
        // asked.
        boolean persisted = persistNode(etcdNode);
        // the leader is only counted as accepted when its local persistence succeeded
        int permAcceptedNum = askForDataSync(dataLog) - (persisted ? 0 : 1);
        int clusterSize = LOCAL_CONTEXT.getClusterMaps().size();
        // With 3 nodes: leader persisted and 2 followers accept gives 3, which returns true;
        // leader failed with 2 followers gives 2, above 3 / 2 = 1, so the config decides; a count
        // of 1 fails.
        if (permAcceptedNum == clusterSize) {
            LOGGER.info("done to persist conf: [{}]:[{}]", etcdNode.getKey(), etcdNode.getValue());
            return true;
        } else if (permAcceptedNum <= clusterSize / 2) {
            LOGGER.error("failed to persist conf: [{}]:[{}], totalAccepted:[{}]",
                    etcdNode.getKey(), etcdNode.getValue(), permAcceptedNum);
            return false;
        }
        // accepted by more than half but not by all nodes
        return permNotAllAcceptedHandle();
    }

    private boolean permNotAllAcceptedHandle() {
        // This config flag decides whether a result accepted by a majority but not by every node
        // counts as failure.
        boolean permFailNotPermitted = EtcdParamConfigs.ETCD_PARAMS_CONFIG.isPermFailNotPermitted();
        if (permFailNotPermitted) {
            LOGGER.error("persistent kv sync failed is not permitted!!");
            return false;
        }
        LOGGER.warn("persistent kv sync failed is permitted, skipped runtime exception.");
        return true;
    }

    private boolean persistNode(EtcdNode etcdNode) {
        LOGGER.info("start to persist conf: [{}]:[{}]", etcdNode.getKey(), etcdNode.getValue());
        // PersistenceServiceImpl writes a key=value line to the persistence file and rejects keys
        // containing '='.
        boolean persistRes = PersistenceServiceImpl.INSTANCE.persistKv(etcdNode);
        if (!persistRes) {
            LOGGER.error("failed to persist conf: [{}]:[{}]", etcdNode.getKey(), etcdNode.getValue());
            return false;
        }
        LOGGER.info("succeeded to persist conf: [{}]:[{}]", etcdNode.getKey(), etcdNode.getValue());
        return true;
    }
}
