/*
 * Every four seconds, derives a detail status for the primary and secondary sites from the last
 * committed tree content and writes both back through the normal write path. A site counts as
 * alive when its monitors directory has at least one child node, and a directory that cannot be
 * queried counts as not alive. calculateStatus turns the two liveness flags into one of four
 * strings and is called once from each site's point of view, so the two results mirror each other.
 * Both statuses are written as ADD requests through DataHandleServiceImpl.waitForWriteHandle, and
 * the outcome is only logged.
 */
package com.huawei.raft.server.core.service.impl;

import com.huawei.controller.dr.core.raft.bean.DataOperation;
import com.huawei.controller.dr.core.raft.bean.message.RaftRequest;
import com.huawei.raft.bean.etcdbean.exception.EtcdException;
import com.huawei.raft.bean.message.response.RaftResponse;
import com.huawei.raft.server.core.dao.impl.TreeContent;
import com.huawei.raft.server.core.model.impl.SimpleMessageContainer;
import com.huawei.raft.server.core.service.InitStoppableService;
import com.huawei.raft.server.core.service.bean.DataEntry;
import com.huawei.raft.thread.DRRunnable;
import com.huawei.raft.thread.HaMonitorExecutorServiceUtil;
import com.huawei.raft.utils.StringPureUtils;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * update saved dr status in etcd data regularly to keep
 * and further get to know its detail status.
 *
 */
public enum DrStatusServiceImpl implements InitStoppableService {
    /**
     * instance for the DrStatusServiceImpl
     */
    INSTANCE;

    private static final Logger LOGGER = LoggerFactory.getLogger(DrStatusServiceImpl.class);

    /**
     * Shortcut to the container that holds the last committed log read on each run.
     */
    private static final SimpleMessageContainer SIMPLE_MESSAGE_CONTAINER = SimpleMessageContainer.INSTANCE;
    private static final String SEPARATOR = "/";

    private static final int CORE_POOL_SIZE = 1;
    /**
     * Milliseconds between status runs; fixed in code rather than configured.
     */
    private static final long STATUS_UPDATE_INTERVAL = 4000L;

    /**
     * Assigned by init and shut down by stop.
     */
    private ScheduledThreadPoolExecutor statusMonitor;

    /**
     * class to update detail status(ok, fail_remote, ...) in detail status node
     *
     */
    private class StatusMonitor extends DRRunnable {
        @Override
        protected void runTask() {
            // Status is derived from the committed content only, so writes that are not yet
            // committed do not affect it.
            TreeContent lastContent = SIMPLE_MESSAGE_CONTAINER.getLastCommittedLog().getContent();
            boolean primaryAlive = loadNumAlive("primary", lastContent);
            boolean secondaryAlive = loadNumAlive("secondary", lastContent);
            // calculate the detail status here
            String newPrimaryStatus = calculateStatus(primaryAlive, secondaryAlive);
            // The arguments are swapped: primary alive with secondary down gives primary
            // "fail_remote" and secondary "fail_local".
            String newSecondaryStatus = calculateStatus(secondaryAlive, primaryAlive);
            final String statusKeyPrimary = "/monitor/status/primary/detail_status";
            final String statusKeySecondary = "/monitor/status/secondary/detail_status";
            // set status by specific request, hence try to modify the etcd
            String primaryEntry = StringPureUtils.toJsonString(new DataEntry(statusKeyPrimary, newPrimaryStatus));
            String secondaryEntry = StringPureUtils.toJsonString(new DataEntry(statusKeySecondary, newSecondaryStatus));
            // Both writes use ADD and are sent on every run, even when the status is unchanged.
            RaftRequest raftRequestPrimary = new RaftRequest(primaryEntry, DataOperation.ADD);
            RaftRequest raftRequestSecondary = new RaftRequest(secondaryEntry, DataOperation.ADD);
            // The two writes run one after the other, primary first, and each call blocks until
            // its write is handled.
            RaftResponse raftResponsePrimary = DataHandleServiceImpl.INSTANCE.waitForWriteHandle(raftRequestPrimary);
            RaftResponse raftResponseSecondary = DataHandleServiceImpl.INSTANCE.waitForWriteHandle(raftRequestSecondary);
            // A failed save is only logged; the next run writes both statuses again.
            LOGGER.info("detailStatus: primary:{}, secondary:{}, detailStatus save result: primary:{}, secondary:{}",
                    newPrimaryStatus, newSecondaryStatus,
                    raftResponsePrimary.getIsSynced(), raftResponseSecondary.getIsSynced());
        }
    }

    /**
     * Maps the liveness pair to a status: both alive gives "ok", only the local site alive gives
     * "fail_remote", only the remote site alive gives "fail_local", and neither gives "unknow".
     */
    private String calculateStatus(boolean localAlive, boolean remoteAlive) {
        if (localAlive) {
            if (remoteAlive) {
                return "ok";
            } else {
                return "fail_remote";
            }
        } else {
            if (remoteAlive) {
                return "fail_local";
            } else {
                return "unknow";
            }
        }
    }

    private boolean loadNumAlive(String dcSerial, TreeContent lastContent) {
        // For "primary" this builds "/monitor/cluster/primary/monitors".
        final String monitorsDir = SEPARATOR + "monitor/cluster" + SEPARATOR + dcSerial + SEPARATOR + "monitors";
        try {
            int aliveNum = lastContent.queryList(monitorsDir).getNodes().size();
            LOGGER.info("num alive [{}] is : [{}]", dcSerial, aliveNum);
            // A single registered monitor is enough for the site to count as alive.
            return aliveNum >= 1;
        } catch (EtcdException e) {
            // A failed query counts as not alive, so if both directories are missing both statuses
            // become "unknow".
            LOGGER.warn("failed to update [{}] status due to non-existing dir", dcSerial);
            return false;
        }

    }

    @Override
    public void init() {
        statusMonitor =
                HaMonitorExecutorServiceUtil.getScheduledPoolByName(CORE_POOL_SIZE, StatusMonitor.class.getSimpleName());
        // The first run starts immediately, then repeats every four seconds.
        statusMonitor.scheduleAtFixedRate(new StatusMonitor(), 0L, STATUS_UPDATE_INTERVAL, TimeUnit.MILLISECONDS);
    }

    @Override
    public void stop() {
        stopThreadPool(statusMonitor, StatusMonitor.class.getSimpleName());
        LOGGER.info("DrStatusServiceImpl is stopped");
    }
}
