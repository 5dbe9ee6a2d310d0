/*
 * Holds process-wide cluster state in one eagerly created singleton: a status string, this node's
 * index and a flag for whether the heartbeat process runs. Status starts as "booting", and only
 * the exact value "running" makes isRunning true.
 */
package com.huawei.aamonitor.server.config;

public final class ClusterConfigs {
    private static final ClusterConfigs INSTANCE = new ClusterConfigs();

    private String clusterStatus = "booting";

    /**
     * Stays empty until setMyIndex is called.
     */
    private String myIndex = "";

    private boolean heartbeatProcessRunning;

    public static ClusterConfigs getInstance() {
        return INSTANCE;
    }

    public boolean isRunning() {
        // Calling equals on the literal means a null status yields false instead of throwing.
        return "running".equals(clusterStatus);
    }

    public String getClusterStatus() {
        return clusterStatus;
    }

    public String getMyIndex() {
        return myIndex;
    }

    public boolean isHeartbeatProcessRunning() {
        return heartbeatProcessRunning;
    }

    public void setClusterStatus(String clusterStatus) {
        this.clusterStatus = clusterStatus;
    }

    public void setMyIndex(String myIndex) {
        this.myIndex = myIndex;
    }

    public void setHeartbeatProcessRunning(boolean heartbeatProcessRunning) {
        this.heartbeatProcessRunning = heartbeatProcessRunning;
    }

    private ClusterConfigs() {
    }
}
