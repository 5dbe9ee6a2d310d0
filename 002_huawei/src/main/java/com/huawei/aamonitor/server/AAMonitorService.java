/*
 * Singleton that boots the monitor. init loads the local configuration and etcd clients and
 * schedules periodic certificate and work-path checks; unless the local role is "third", it then
 * starts the socket Listener, loads the global configuration and starts the cluster task. The
 * shared static status moves from "booting" to "ready" after a full init, or to "fail" at any
 * failed step, and Listener reads it when answering info requests. After a successful init,
 * refreshAamStatus sets the status to running or fail from the cluster's running flag; a failed
 * init exits the process with code 1.
 */
package com.huawei.aamonitor.server;

import com.huawei.aamonitor.server.config.ClusterConfigs;
import com.huawei.aamonitor.server.config.GlobalConfigs;
import com.huawei.aamonitor.server.config.LocalConfigs;
import com.huawei.aamonitor.server.thread.ClusterStartTask;
import com.huawei.aamonitor.thread.CheckCertificateThread;
import com.huawei.aamonitor.thread.CheckWorkPathThread;
import com.huawei.aamonitor.util.SystemToolUtil;
import com.huawei.aamonitor.util.log.LogbackUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

public enum AAMonitorService {
    INSTANCE;

    private static final Logger LOG = LogbackUtil.getInstance();

    private static final int CHECK_NTP_PERIOD = 30;

    private static final int CHECK_WORK_PATH_PERIOD = 60;

    private static String status = "booting";

    /**
     * Three threads for the two fixed-rate checks, which both start at once (delay 0) and repeat
     * every 30 and 60 seconds.
     */
    private final ScheduledExecutorService schedulePool = Executors.newScheduledThreadPool(3);

    public void startMonitor() {
        if (init()) {
            refreshAamStatus();
        } else {
            LOG.error("AA-Monitor init failed, exit.");
            SystemToolUtil.exitProgram(1);
        }
    }

    private boolean init() {
        LOG.info("Monitor refreshAamStatus ...");
        if (!LocalConfigs.init()) {
            setStatus("fail");
            LOG.error("LocalConfigs init error, stop.");
            return false;
        }

        if (!LocalConfigs.initAllEtcdClient()) {
            setStatus("fail");
            LOG.error("etcd connection error, stop.");
            return false;
        }

        LOG.info("LocalConfigs init ok. refreshAamStatus check ntp thread and check certificate thread ");

        schedulePool.scheduleAtFixedRate(new CheckCertificateThread(), 0, CHECK_NTP_PERIOD, TimeUnit.SECONDS);

        schedulePool.scheduleAtFixedRate(new CheckWorkPathThread(), 0, CHECK_WORK_PATH_PERIOD, TimeUnit.SECONDS);

        LOG.info("LocalConfigs init ok. LocalConfigs.getRole() {}", LocalConfigs.getRole());

        // A "third" role node stops here with the status still "booting" until refreshAamStatus
        // runs, and it starts no listener and no cluster task.
        if ("third".equals(LocalConfigs.getRole())) {
            return true;
        }

        if (!Listener.INSTANCE.init()) {
            setStatus("fail");
            return false;
        }

        if (!GlobalConfigs.INSTANCE.init()) {
            setStatus("fail");
            LOG.error("GlobalConfigs init failed, stop.");
            return false;
        }

        LOG.info("GlobalConfigs init ok.");
        ClusterStartTask.getInstance().startClusterConfig();
        setStatus("ready");
        LOG.info("Monitor init ok.");
        return true;
    }

    private void refreshAamStatus() {
        setStatus(ClusterConfigs.getInstance().isRunning() ? "running" : "fail");
        LOG.info("Monitor status is set as {}.", getStatus());
    }

    public static String getStatus() {
        return status;
    }

    public static void setStatus(String status) {
        AAMonitorService.status = status;
    }
}
