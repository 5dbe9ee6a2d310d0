/*
 * Mutable holder for the same tuning values, where each field starts from its EtcdDefaultParams
 * counterpart and can be overridden one at a time through a setter, with the current value read
 * back through the matching getter. Defaults are fixed when an instance is created, so a setter
 * affects only that instance and leaves the constants and other instances untouched. No setter
 * checks range, sign or consistency between related fields, so zero, negative or swapped values
 * are stored as given.
 */
package com.huawei.raft.config;

/**
 * etcd config.
 *
 */
public final class EtcdParams {

    /**
     * The defaults are compile-time constants, so their values are inlined here when this class is
     * compiled; changing EtcdDefaultParams without recompiling this class leaves the old defaults
     * in place.
     */
    private int outerServerWorkerSize = EtcdDefaultParams.OUTER_SERVER_WORKER_SIZE;

    private int innerServerWorkerSize = EtcdDefaultParams.INNER_SERVER_WORKER_SIZE;

    /**
     * Min and max default to 800 and 1000; the two are independent fields, so setting only one can
     * leave the minimum above the maximum.
     */
    private int heartbeatCheckMinInterval = EtcdDefaultParams.HEARTBEAT_CHECK_MIN_INTERVAL;

    private int heartbeatCheckMaxInterval = EtcdDefaultParams.HEARTBEAT_CHECK_MAX_INTERVAL;

    /**
     * Threshold counts, 3 and 2 by default, are kept as plain ints like the timing fields; nothing
     * limits them to positive values.
     */
    private int heartbeatTimeOutThreshold = EtcdDefaultParams.HEARTBEAT_TIME_OUT_THRESHOLD;

    private int leaderLostTimeoutThreshold = EtcdDefaultParams.LEADER_LOST_TIMEOUT_THRESHOLD;

    private int leaderHeartbeatCheckInterval = EtcdDefaultParams.LEADER_HEARTBEAT_CHECK_INTERVAL;

    private int leaderDataSyncSendInterval = EtcdDefaultParams.LEADER_DATA_SYNC_SEND_INTERVAL;

    private int watchCheckInterval = EtcdDefaultParams.WATCH_CHECK_INTERVAL;

    private int maxTreeSearchDepth = EtcdDefaultParams.MAX_TREE_SEARCH_DEPTH;

    private int failTimeInterval = EtcdDefaultParams.FAIL_TIME_INTERVAL;

    private int writeQueueTimeout = EtcdDefaultParams.WRITE_QUEUE_TIMEOUT;

    private int voteRequestTimeOut = EtcdDefaultParams.VOTE_REQUEST_TIME_OUT;

    private int heartbeatRequestTimeout = EtcdDefaultParams.HEARTBEAT_REQUEST_TIMEOUT;

    private int datasyncRequestTimeout = EtcdDefaultParams.DATASYNC_REQUEST_TIMEOUT;

    private int transferRequestTimeout = EtcdDefaultParams.TRANSFER_REQUEST_TIMEOUT;

    /**
     * Defaults to 18000, below the 20000 that RaftRequestClient passes when it starts a watch; the
     * two are set separately, and that client does not read this field.
     */
    private int transferWatchRequestTimeout = EtcdDefaultParams.TRANSFER_WATCH_REQUEST_TIMEOUT;

    private int clientTryConnectTimeout = EtcdDefaultParams.CLIENT_TRY_CONNECT_TIMEOUT;

    /**
     * Default 2000 is the same number RaftRequestClient uses for its query timeout, but the two
     * are separate values: changing this field does not change that client constant.
     */
    private int clientLoopWatchFailedWaitTime = EtcdDefaultParams.CLIENT_LOOP_WATCH_FAILED_WAIT_TIME;

    private int countDownLatchMargin = EtcdDefaultParams.COUNT_DOWN_LATCH_MARGIN;

    private boolean permFailNotPermitted = EtcdDefaultParams.PERM_FAIL_NOT_PERMITTED;

    /**
     * The only field held as a long, matching MAX_ACCEPTABLE_RP and the long parameter of
     * setMaxAcceptableRP, so values beyond the int range are kept without narrowing.
     */
    private long maxAcceptableRP = EtcdDefaultParams.MAX_ACCEPTABLE_RP;

    /**
     * Six service switches, all true by default; a caller turns one off by passing false to its
     * setter before the value is read.
     */
    private boolean enableDataHandleService = EtcdDefaultParams.ENABLE_DATA_HANDLE_SERVICE;

    private boolean enableHeartbeatSenderService = EtcdDefaultParams.ENABLE_HEARTBEAT_SENDER_SERVICE;

    private boolean enableWatchService = EtcdDefaultParams.ENABLE_WATCH_SERVICE;

    private boolean enablePersistenceService = EtcdDefaultParams.ENABLE_PERSISTENCE_SERVICE;

    private boolean enableDrStatusService = EtcdDefaultParams.ENABLE_DR_STATUS_SERVICE;

    private boolean enableDataSyncService = EtcdDefaultParams.ENABLE_DATA_SYNC_SERVICE;


    /**
     * Each getter returns the current field value, which is the default until the matching setter
     * runs.
     */
    public int getOuterServerWorkerSize() {
        return outerServerWorkerSize;
    }

    public int getInnerServerWorkerSize() {
        return innerServerWorkerSize;
    }

    public int getHeartbeatCheckMinInterval() {
        return heartbeatCheckMinInterval;
    }

    public int getHeartbeatCheckMaxInterval() {
        return heartbeatCheckMaxInterval;
    }

    public int getHeartbeatTimeOutThreshold() {
        return heartbeatTimeOutThreshold;
    }

    public int getLeaderLostTimeoutThreshold() {
        return leaderLostTimeoutThreshold;
    }

    public int getLeaderHeartbeatCheckInterval() {
        return leaderHeartbeatCheckInterval;
    }

    public int getLeaderDataSyncSendInterval() {
        return leaderDataSyncSendInterval;
    }

    public int getWatchCheckInterval() {
        return watchCheckInterval;
    }

    public int getMaxTreeSearchDepth() {
        return maxTreeSearchDepth;
    }

    public int getFailTimeInterval() {
        return failTimeInterval;
    }

    public int getWriteQueueTimeout() {
        return writeQueueTimeout;
    }

    public int getVoteRequestTimeOut() {
        return voteRequestTimeOut;
    }

    public int getHeartbeatRequestTimeout() {
        return heartbeatRequestTimeout;
    }

    public int getDatasyncRequestTimeout() {
        return datasyncRequestTimeout;
    }

    public int getTransferRequestTimeout() {
        return transferRequestTimeout;
    }

    public int getTransferWatchRequestTimeout() {
        return transferWatchRequestTimeout;
    }

    public int getClientTryConnectTimeout() {
        return clientTryConnectTimeout;
    }

    public int getClientLoopWatchFailedWaitTime() {
        return clientLoopWatchFailedWaitTime;
    }

    public int getCountDownLatchMargin() {
        return countDownLatchMargin;
    }

    /**
     * Boolean fields use is-prefixed getters, as the JavaBeans convention does for boolean
     * properties.
     */
    public boolean isPermFailNotPermitted() {
        return permFailNotPermitted;
    }

    public long getMaxAcceptableRP() {
        return maxAcceptableRP;
    }

    public boolean isEnableDataHandleService() {
        return enableDataHandleService;
    }

    public boolean isEnableHeartbeatSenderService() {
        return enableHeartbeatSenderService;
    }

    public boolean isEnableWatchService() {
        return enableWatchService;
    }

    public boolean isEnablePersistenceService() {
        return enablePersistenceService;
    }

    public boolean isEnableDrStatusService() {
        return enableDrStatusService;
    }

    /**
     * Last of the switch getters; each returns exactly what its setter last stored, or true if
     * none ran.
     */
    public boolean isEnableDataSyncService() {
        return enableDataSyncService;
    }

    /**
     * Setters store the argument as given; a value of zero or below is not rejected here, so
     * whatever reads it sees it unchanged.
     */
    public void setOuterServerWorkerSize(int outerServerWorkerSize) {
        this.outerServerWorkerSize = outerServerWorkerSize;
    }

    public void setInnerServerWorkerSize(int innerServerWorkerSize) {
        this.innerServerWorkerSize = innerServerWorkerSize;
    }

    /**
     * Update this together with setHeartbeatCheckMaxInterval when both change, since each setter
     * writes only its own field.
     */
    public void setHeartbeatCheckMinInterval(int heartbeatCheckMinInterval) {
        this.heartbeatCheckMinInterval = heartbeatCheckMinInterval;
    }

    public void setHeartbeatCheckMaxInterval(int heartbeatCheckMaxInterval) {
        this.heartbeatCheckMaxInterval = heartbeatCheckMaxInterval;
    }

    public void setHeartbeatTimeOutThreshold(int heartbeatTimeOutThreshold) {
        this.heartbeatTimeOutThreshold = heartbeatTimeOutThreshold;
    }

    public void setLeaderLostTimeoutThreshold(int leaderLostTimeoutThreshold) {
        this.leaderLostTimeoutThreshold = leaderLostTimeoutThreshold;
    }

    public void setLeaderHeartbeatCheckInterval(int leaderHeartbeatCheckInterval) {
        this.leaderHeartbeatCheckInterval = leaderHeartbeatCheckInterval;
    }

    public void setLeaderDataSyncSendInterval(int leaderDataSyncSendInterval) {
        this.leaderDataSyncSendInterval = leaderDataSyncSendInterval;
    }

    public void setWatchCheckInterval(int watchCheckInterval) {
        this.watchCheckInterval = watchCheckInterval;
    }

    public void setMaxTreeSearchDepth(int maxTreeSearchDepth) {
        this.maxTreeSearchDepth = maxTreeSearchDepth;
    }

    public void setFailTimeInterval(int failTimeInterval) {
        this.failTimeInterval = failTimeInterval;
    }

    public void setWriteQueueTimeout(int writeQueueTimeout) {
        this.writeQueueTimeout = writeQueueTimeout;
    }

    public void setVoteRequestTimeOut(int voteRequestTimeOut) {
        this.voteRequestTimeOut = voteRequestTimeOut;
    }

    public void setHeartbeatRequestTimeout(int heartbeatRequestTimeout) {
        this.heartbeatRequestTimeout = heartbeatRequestTimeout;
    }

    public void setDatasyncRequestTimeout(int datasyncRequestTimeout) {
        this.datasyncRequestTimeout = datasyncRequestTimeout;
    }

    public void setTransferRequestTimeout(int transferRequestTimeout) {
        this.transferRequestTimeout = transferRequestTimeout;
    }

    /**
     * Its default of 18000 is far above the plain transfer timeout of 3000; the two are stored
     * separately, and neither setter adjusts the other.
     */
    public void setTransferWatchRequestTimeout(int transferWatchRequestTimeout) {
        this.transferWatchRequestTimeout = transferWatchRequestTimeout;
    }

    public void setClientTryConnectTimeout(int clientTryConnectTimeout) {
        this.clientTryConnectTimeout = clientTryConnectTimeout;
    }

    public void setClientLoopWatchFailedWaitTime(int clientLoopWatchFailedWaitTime) {
        this.clientLoopWatchFailedWaitTime = clientLoopWatchFailedWaitTime;
    }
    
    public void setCountDownLatchMargin(int countDownLatchMargin) {
        this.countDownLatchMargin = countDownLatchMargin;
    }

    public void setPermFailNotPermitted(boolean permFailNotPermitted) {
        this.permFailNotPermitted = permFailNotPermitted;
    }

    /**
     * Accepts a long, so an int argument widens without loss.
     */
    public void setMaxAcceptableRP(long maxAcceptableRP) {
        this.maxAcceptableRP = maxAcceptableRP;
    }

    /**
     * Switch setters, like the rest, write a plain field with no locking; an instance shared
     * between threads gives no visibility guarantee for later changes, so set these before handing
     * the instance to other threads.
     */
    public void setEnableDataHandleService(boolean enableDataHandleService) {
        this.enableDataHandleService = enableDataHandleService;
    }

    public void setEnableHeartbeatSenderService(boolean enableHeartbeatSenderService) {
        this.enableHeartbeatSenderService = enableHeartbeatSenderService;
    }

    public void setEnableWatchService(boolean enableWatchService) {
        this.enableWatchService = enableWatchService;
    }

    public void setEnablePersistenceService(boolean enablePersistenceService) {
        this.enablePersistenceService = enablePersistenceService;
    }

    public void setEnableDrStatusService(boolean enableDrStatusService) {
        this.enableDrStatusService = enableDrStatusService;
    }

    /**
     * Final setter; the class declares no constructor, so every field value comes from its
     * initializer or a setter call.
     */
    public void setEnableDataSyncService(boolean enableDataSyncService) {
        this.enableDataSyncService = enableDataSyncService;
    }

}
