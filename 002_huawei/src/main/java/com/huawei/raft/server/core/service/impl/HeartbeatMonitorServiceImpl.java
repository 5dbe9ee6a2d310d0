/*
 * Watches, on a follower, for the loss of the leader using a tick counter kept in LocalContext.
 * Each check increments tempCount. When no leader is known and more than one tick has passed, the
 * check clears the vote and completes the state-change future with CANDIDATE. Otherwise, once the
 * count passes the configured leader-lost threshold, it clears the leader information so a later
 * check takes the candidate path. The check period is drawn at init from a strong SecureRandom
 * between the configured min and max intervals, and setQuitCompletableFuture must be called before
 * a check can complete the future.
 */
package com.huawei.raft.server.core.service.impl;

import com.huawei.aamonitor.server.config.EtcdParamConfigs;
import com.huawei.raft.RaftManager;
import com.huawei.raft.bean.State;
import com.huawei.raft.server.context.LocalContext;
import com.huawei.raft.server.core.service.QuitableByFuture;
import com.huawei.raft.thread.DRRunnable;
import com.huawei.raft.thread.HaMonitorExecutorServiceUtil;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * heartbeat monitor service for follower
 *
 */
public enum HeartbeatMonitorServiceImpl implements QuitableByFuture<State> {
    /**
     * instance for heartbeat monitor service implement
     */
    INSTANCE;

    private static final Logger LOGGER = LoggerFactory.getLogger(HeartbeatMonitorServiceImpl.class);
    private static final LocalContext LOCAL_CONTEXT = RaftManager.INSTANCE.loadLocalContext();
    /**
     * Static, so each setQuitCompletableFuture call replaces the future that every later check
     * completes.
     */
    private static CompletableFuture<State> stateChangeFuture;
    /**
     * Created on the first init and reused by later ones.
     */
    private SecureRandom secureRandom;
    /**
     * Drawn in initSecureRandom and used as both the initial delay and the period.
     */
    private int randomInterval;

    private ScheduledThreadPoolExecutor executorService;

    @Override
    public void setQuitCompletableFuture(CompletableFuture<State> quitCompletableFuture) {
        HeartbeatMonitorServiceImpl.stateChangeFuture = quitCompletableFuture;
    }

    @Override
    public void completeGivenFuture(State toCompleteResult) {
        // If the future is already completed, complete returns false and the first result stays.
        stateChangeFuture.complete(toCompleteResult);
    }

    @Override
    public void init() {
        // Must run before scheduling because it sets randomInterval.
        initSecureRandom();
        executorService = HaMonitorExecutorServiceUtil.getScheduledPoolByName(1,
                HeartbeatMonitorTask.class.getSimpleName());
        // The initial delay equals the period, so the first check comes one interval after init.
        executorService.scheduleAtFixedRate(new HeartbeatMonitorTask(),
                randomInterval,
                randomInterval,
                TimeUnit.MILLISECONDS);
    }

    @Override
    public void stop() {
        stopThreadPool(executorService, HeartbeatMonitorTask.class.getSimpleName());
        LOGGER.info("Heartbeat monitor task is stopped, start to do candidate affairs.");
    }

    private class HeartbeatMonitorTask extends DRRunnable {
        @Override
        public void runTask() {
            // Counts the checks made since tempCount was last reset.
            int tempCountInt = LOCAL_CONTEXT.getTempCount().incrementAndGet();
            // no leader known for more than one check: become candidate
            if (!LOCAL_CONTEXT.getHasLeader().get() && tempCountInt > 1) {
                // With no leader, the first check reaches 1 and passes, and the second reaches 2
                // and goes to candidate, so at least two intervals elapse.
                LOGGER.info("[follower heartbeat] heartbeat {} timeout, start to do no leader handle.", tempCountInt);
                // Resetting the counter makes the next round of checks start from zero.
                LOCAL_CONTEXT.getTempCount().set(0);
                // set voted instance id to empty indicating it's state of no leader
                LOCAL_CONTEXT.getVotedInstance().set("");
                // Completing the future hands control to the candidate state; this return ends
                // only the current run, not the schedule.
                completeGivenFuture(State.CANDIDATE);
                LOGGER.info("Heartbeat monitor task is stopped.");
                return;
            }
            int leaderLostTimeoutThreshold = EtcdParamConfigs.ETCD_PARAMS_CONFIG.getLeaderLostTimeoutThreshold();
            // With a threshold of 5, the sixth check clears the leader data; the next check then
            // sees no leader with a count above 1 and takes the candidate path.
            if (tempCountInt > leaderLostTimeoutThreshold) {
                LOGGER.info("[follower heartbeat] leader lost {} timeout, leader info is cleared.", tempCountInt);
                LOCAL_CONTEXT.getVotedInstance().set("");
                LOCAL_CONTEXT.getHasLeader().set(false);
                LOCAL_CONTEXT.getLeaderInfo().set(null);
            }
        }
    }

    private void initSecureRandom() {
        if (null == secureRandom) {
            try {
                secureRandom = SecureRandom.getInstanceStrong();
            } catch (NoSuchAlgorithmException e) {
                // An exception here aborts init before any check is scheduled.
                throw new UnsupportedOperationException("secure random not ensured" + e.getClass().getSimpleName());
            }
        }
        // random interval between the configured min and max interval
        int minInterval = EtcdParamConfigs.ETCD_PARAMS_CONFIG.getHeartbeatCheckMinInterval();
        int maxInterval = EtcdParamConfigs.ETCD_PARAMS_CONFIG.getHeartbeatCheckMaxInterval();
        // The maximum is exclusive: with min 150 and max 300, nextInt(150) yields 0 to 149, so the
        // interval is 150 to 299 ms.
        randomInterval = minInterval + secureRandom.nextInt(maxInterval - minInterval);
        LOGGER.info("use the random interval [{}] to monitor heartbeat.", randomInterval);
        LOGGER.info("start to launch new scheduledFuture for follower.");
    }

}
