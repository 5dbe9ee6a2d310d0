/*
 * Registers this monitor in an etcd cluster and keeps that registration alive. startClusterConfig
 * first blocks until registerSelf succeeds; registerSelf creates the data center's directories and
 * status key, writes an ordered key with a TTL, records the index taken from it in ClusterConfigs,
 * and starts the heartbeat loop once. The heartbeat loop rewrites that key each round and sets the
 * shared cluster status to "fail" when every retry fails. A single-thread scheduler polls that
 * status and, on "fail", clears the index, tests etcd and registers again, so ClusterConfigs'
 * status and index are the state these threads share.
 */
package com.huawei.aamonitor.server.thread;

import com.huawei.aamonitor.server.AAMonitorService;
import com.huawei.aamonitor.server.config.ClusterConfigs;
import com.huawei.aamonitor.server.config.GlobalConfigs;
import com.huawei.aamonitor.server.config.LocalConfigs;
import com.huawei.aamonitor.util.MonitorUtil;
import com.huawei.aamonitor.util.StringUtils;
import com.huawei.aamonitor.util.etcd.AAMEtcdClient;
import com.huawei.aamonitor.util.log.LogbackUtil;
import com.huawei.raft.bean.etcdbean.exception.EtcdException;
import com.huawei.raft.utils.SleepUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import org.apache.logging.log4j.Logger;

/**
 * 集群启动任务
 */
public final class ClusterStartTask {

    /**
     * THIS INSTANCE
     */
    private static final ClusterStartTask INSTANCE = new ClusterStartTask();

    private static final Logger LOG = LogbackUtil.getInstance();

    /**
     * TTL factor: the key lives for 1.5 heartbeat periods, so one late heartbeat does not expire
     * it. For example, a rate of 10 gives a TTL of 15, and a rate of 5 gives 7.5, which the int
     * cast truncates to 7.
     */
    private static final double ONE_HALF = 1.5;

    /**
     * Runs the heartbeat loop; that loop never returns, so the thread it takes is held for the
     * life of the process.
     */
    private static final ExecutorService CLUSTER_CONFIG_EXECUTOR = Executors.newCachedThreadPool();

    private static final String SEPARATOR = "/";

    private static final String MONITOR_KEY = SEPARATOR + "monitors";

    /**
     * 集群状态检查定时任务线程池
     */
    private static final ScheduledExecutorService SCHEDULE_THREAD_POOL = Executors.newScheduledThreadPool(1);

    private ClusterStartTask() {
    }

    public static ClusterStartTask getInstance() {
        return INSTANCE;
    }

    /**
     * 集群启动
     */
    public void startClusterConfig() {
        // Blocks the caller until the first registration succeeds, so the scheduled check below
        // never starts before an index exists.
        start();
        LOG.info("GlobalConfigs.getHeartbeatRate is {}", GlobalConfigs.INSTANCE.getHeartbeatRate());
        // The first check runs at once, then heartbeatRate seconds after each check ends. Catching
        // Throwable keeps a failed restart from cancelling the schedule, since a scheduled task
        // that throws is not run again.
        SCHEDULE_THREAD_POOL.scheduleWithFixedDelay(() -> {
            try {
                LOG.info("ClusterStatus() is {} getMyIndex is {}", ClusterConfigs.getInstance().getClusterStatus(), ClusterConfigs.getInstance().getMyIndex());
                if (ClusterConfigs.getInstance().getClusterStatus().equals("fail")) {
                    restart();
                }
            } catch (Throwable e) {
                LOG.error("restart Exception {}", e.getMessage());
            }
        }, 0, GlobalConfigs.INSTANCE.getHeartbeatRate(), TimeUnit.SECONDS);
    }

    private void restart() throws EtcdException {
        LOG.info("Trying to stop ClusterConfigs works.");
        // Clearing the index first makes the heartbeat loop pause while registration is redone.
        stop();
        // Throwing here leaves the status at "fail", so the next scheduled check tries the restart
        // again.
        if (!AAMEtcdClient.INSTANCE.connectByTestAll()) {
            LOG.info("disconnect with etcd!");
            throw new EtcdException("disconnect with etcd!");
        }
        LOG.info("Trying to restart ClusterConfigs works.");
        registerSelf();
    }

    private void start() {
        // 监控启动后进行集群自身注册
        scheduleRegisterSelf();
        LOG.info("registerSelf finish.");
    }

    private void stop() {
        ClusterConfigs.getInstance().setMyIndex("");
        LOG.info("monitor info map cleared.");
    }

    /**
     * 不断注册自身
     */
    private void scheduleRegisterSelf() {
        // Retries every heartbeatRate seconds, but only on EtcdException; any other exception
        // leaves the loop and reaches startClusterConfig's caller.
        for (; ; ) {
            try {
                registerSelf();
                break;
            } catch (EtcdException e) {
                LOG.error("can not connect etcd.");
                SleepUtils.sleep(GlobalConfigs.INSTANCE.getHeartbeatRate(), TimeUnit.SECONDS);
            }
        }
    }

    private void registerSelf() throws EtcdException {
        buildMonitorBasicInfo();

        createOrderKey();

        // The flag stops re-registrations from starting a second heartbeat loop; the existing loop
        // reads myIndex each round, so it picks up the new index.
        if (!ClusterConfigs.getInstance().isHeartbeatProcessRunning()) {
            CLUSTER_CONFIG_EXECUTOR.execute(this::keepUpdateStatus);
            ClusterConfigs.getInstance().setHeartbeatProcessRunning(true);
        }

        // Set last, so the status becomes running only after the index is stored; if an earlier
        // step throws, the status keeps its old value.
        ClusterConfigs.getInstance().setClusterStatus("running");
        LOG.warn("set cluster status to running.");

    }

    /**
     * 构建监控基础信息
     */
    private void buildMonitorBasicInfo() throws EtcdException {
        // 监控基础目录
        String dcSerialKey = "/monitor/cluster/" + LocalConfigs.getDcSerial();
        // Each directory and key is created only when it is missing, so registering again after a
        // failure keeps existing data.
        if (!AAMEtcdClient.INSTANCE.dirExist(dcSerialKey)) {
            AAMEtcdClient.INSTANCE.createDir(dcSerialKey);
        }

        // 创建/monitor/cluster/{via-etcd-dc-serial}/monitors目录
        String monitorKey = "/monitor/cluster/" + LocalConfigs.getDcSerial() + MONITOR_KEY;
        if (!AAMEtcdClient.INSTANCE.dirExist(monitorKey)) {
            AAMEtcdClient.INSTANCE.createDir(monitorKey);
        }

        String dcStatusKey = "/monitor/status/" + LocalConfigs.getDcStatusKey();
        if (!AAMEtcdClient.INSTANCE.keyExist(dcStatusKey)) {
            // The status key is seeded with "unknow" only when it is first created and is never
            // overwritten here.
            AAMEtcdClient.INSTANCE.set(dcStatusKey, "unknow");
        }
    }

    /**
     * 创建有序key，并分配相应的monitor ID
     */
    private void createOrderKey() throws EtcdException {
        // 写入key到monitors目录下，设置ttl，并获取自身index, 集群注册实现
        final String myIndex = MonitorUtil.getMonitorIndex(AAMEtcdClient.INSTANCE
                .createOrderKey("/monitor/cluster/" + LocalConfigs.getDcSerial() + MONITOR_KEY, AAMonitorService.getStatus(), (int) (GlobalConfigs.INSTANCE.getHeartbeatRate() * ONE_HALF))
                .getNode().getKey());
        // Each registration creates a new ordered key, so the index after a restart is a new one
        // rather than the previous one.
        ClusterConfigs.getInstance().setMyIndex(myIndex);
        LOG.info("registerSelf|index:{}", myIndex);
        LOG.info("This monitor is {}", ClusterConfigs.getInstance().getMyIndex());
    }

    /**
     * 保活路检测线程，检测路径为/monitor/cluster/{dcSerial}/monitors/{index}
     */
    private void keepUpdateStatus() {
        // Never exits; an interrupt is only logged and the loop carries on.
        while (true) {
            try {
                //集群状态为失败时或此时此monitor集群未注册成功，此时暂不更新注册信息
                while (ClusterConfigs.getInstance().getClusterStatus().equals("fail") || ClusterConfigs.getInstance().getMyIndex().isEmpty()) {
                    LOG.warn("cluster status is fail or myIndex is empty, wait a moment!");
                    TimeUnit.SECONDS.sleep(1);
                }

                if (LOG.isDebugEnabled()) {
                    LOG.debug("{} is updating heartbeat.", ClusterConfigs.getInstance().getMyIndex());
                }
                // Tries updateStatus up to heartbeatRetry times in a row and stops at the first
                // true; for example, with 3 retries and results false then true, only two writes
                // are made. A retry count of 0 makes anyMatch false, so the status goes to fail at
                // once.
                final boolean anyMatch = IntStream.range(0, GlobalConfigs.INSTANCE.getHeartbeatRetry())
                        .anyMatch(attempt -> updateStatus());
                if (anyMatch) {
                    TimeUnit.SECONDS.sleep(GlobalConfigs.INSTANCE.getHeartbeatRate());
                } else {
                    LOG.error("Heartbeat is failed, trying to reboot monitor.");
                    // No sleep follows, so the next round waits in the inner loop until restart
                    // has stored a new index and set the status back to running.
                    ClusterConfigs.getInstance().setClusterStatus("fail");
                }
            } catch (InterruptedException e) {
                LOG.error("updateStatus interrupted.");
            }
        }
    }

    private boolean updateStatus() {
        // An empty index counts as success, so the loop sleeps instead of marking the cluster
        // failed while a restart has the index cleared.
        if (!StringUtils.isEmpty(ClusterConfigs.getInstance().getMyIndex())) {
            LOG.info("updatingIndex|index:{}", ClusterConfigs.getInstance().getMyIndex());
            // Rewrites the same key with the current status and renews its TTL, using the same 1.5
            // factor as registration.
            return AAMEtcdClient.INSTANCE.set("/monitor/cluster/" + LocalConfigs.getDcSerial()
                    + "/monitors" + SEPARATOR + ClusterConfigs.getInstance().getMyIndex(), AAMonitorService.getStatus(), (int) (GlobalConfigs.INSTANCE.getHeartbeatRate() * ONE_HALF));
        } else {
            LOG.error("indexEmpty");
            return true;
        }
    }
}
