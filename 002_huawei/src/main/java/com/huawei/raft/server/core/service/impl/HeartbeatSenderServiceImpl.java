/*
 * Sends heartbeats from the leader at a fixed configured rate, starting immediately, carrying the
 * local instance id and the current leader info. Each round counts follower acknowledgements plus
 * one for the leader. If that count is not above half the cluster map size, the leader-change
 * future is completed with an empty Optional, signalling a step down. init resets SenderThread's
 * heartbeat state before the first round, and setQuitCompletableFuture must be called before a
 * round can complete the future.
 */
package com.huawei.raft.server.core.service.impl;

import com.huawei.aamonitor.server.config.EtcdParamConfigs;
import com.huawei.raft.RaftManager;
import com.huawei.raft.bean.message.LeaderInfo;
import com.huawei.raft.bean.message.request.HeartbeatRequest;
import com.huawei.raft.bean.message.response.HeartbeatResponse;
import com.huawei.raft.client.affairthreads.SenderThread;
import com.huawei.raft.client.inner.HeartbeatSenderClients;
import com.huawei.raft.server.context.LocalContext;
import com.huawei.raft.server.core.service.QuitableByFuture;
import com.huawei.raft.thread.DRRunnable;
import com.huawei.raft.thread.HaMonitorExecutorServiceUtil;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * heartbeat sender service for leader
 *
 */
public enum HeartbeatSenderServiceImpl implements QuitableByFuture<Optional<LeaderInfo>> {
    /**
     * instance for heartbeat sender service implement
     */
    INSTANCE;

    private static final Logger LOGGER = LoggerFactory.getLogger(HeartbeatSenderServiceImpl.class);
    private static final LocalContext LOCAL_CONTEXT = RaftManager.INSTANCE.loadLocalContext();
    /**
     * Divisor for the majority check in the heartbeat task.
     */
    private static final int HALF = 2;
    /**
     * Static, so a new setQuitCompletableFuture call replaces the future that later rounds
     * complete.
     */
    private static CompletableFuture<Optional<LeaderInfo>> leaderChangeFuture;
    private ScheduledThreadPoolExecutor executorService;


    @Override
    public void setQuitCompletableFuture(CompletableFuture<Optional<LeaderInfo>> quitCompletableFuture) {
        leaderChangeFuture = quitCompletableFuture;
    }

    @Override
    public void completeGivenFuture(Optional<LeaderInfo> toCompleteResult) {
        // Only the first completion takes effect; later rounds that fail the check do not change
        // the result.
        leaderChangeFuture.complete(toCompleteResult);
    }

    @Override
    public void init() {
        // Reset before the first heartbeat is sent.
        SenderThread.resetHeartbeatGood();
        executorService = HaMonitorExecutorServiceUtil.getScheduledPoolByName(1,
                HeartbeatSenderTask.class.getSimpleName());
        int leaderHeartbeatCheckInterval = EtcdParamConfigs.ETCD_PARAMS_CONFIG
                .getLeaderHeartbeatCheckInterval();
        // start to launch new scheduledFuture for leader.
        executorService.scheduleAtFixedRate(new HeartbeatSenderTask(),
                0L,
                leaderHeartbeatCheckInterval,
                TimeUnit.MILLISECONDS);
    }

    @Override
    public void stop() {
        stopThreadPool(executorService, HeartbeatSenderTask.class.getSimpleName());
        LOGGER.info("scheduledFutureHeartbeatSender has been killed");
    }

    private class HeartbeatSenderTask extends DRRunnable {
        @Override
        public void runTask() {
            int votesReceived = askForHeartbeats();
            // A strict majority is needed: with 4 nodes, 4 / 2 = 2, so the leader plus one
            // follower (2) steps down and the leader plus two followers (3) stays.
            if (votesReceived <= LOCAL_CONTEXT.getClusterMaps().size() / HALF) {
                LOGGER.info("heartbeat time out, leader becomes follower.");
                // An empty Optional carries no new leader information.
                completeGivenFuture(Optional.empty());
                LOGGER.info("heartbeat time out after complete.");
            }
        }
    }

    private int askForHeartbeats() {
        // Leader info is read on every round, so each heartbeat carries its current value.
        HeartbeatRequest heartbeatRequest = new HeartbeatRequest(LOCAL_CONTEXT.getLocalInstanceId(),
                LOCAL_CONTEXT.getLeaderInfo().get());
        // the leader itself is counted as accepted
        return new HeartbeatSenderClients(LOCAL_CONTEXT.generateClients(HeartbeatResponse.class))
                .sendRequest(heartbeatRequest) + 1;
    }
}
