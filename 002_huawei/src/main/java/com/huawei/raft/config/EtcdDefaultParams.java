/*
 * Gathers the default tuning values as compile-time constants: worker counts, intervals, timeouts,
 * thresholds, limits and six service switches. EtcdParams copies each of them into a field as its
 * starting value.
 */
package com.huawei.raft.config;

/**
 * etcd default config.
 *
 */
public final class EtcdDefaultParams {

    /**
     * Private and empty so the class cannot be instantiated from outside; it is used through its
     * static fields.
     */
    private EtcdDefaultParams() {

    }

    /**
    *  server params
    */
    public static final int OUTER_SERVER_WORKER_SIZE = 15;

    public static final int INNER_SERVER_WORKER_SIZE = 10;

    /**
     * raft params
     */
    public static final int HEARTBEAT_CHECK_MIN_INTERVAL = 800;

    /**
     * Pairs with the minimum above: 800 and 1000 by default, so the minimum sits below the
     * maximum, but nothing in this class or in EtcdParams checks that order if either value is
     * changed.
     */
    public static final int HEARTBEAT_CHECK_MAX_INTERVAL = 1000;

    public static final int HEARTBEAT_TIME_OUT_THRESHOLD = 3;

    public static final int LEADER_LOST_TIMEOUT_THRESHOLD = 2;

    public static final int LEADER_HEARTBEAT_CHECK_INTERVAL = 1000;

    public static final int LEADER_DATA_SYNC_SEND_INTERVAL = 3000;

    public static final int WATCH_CHECK_INTERVAL = 1000;

    public static final int MAX_TREE_SEARCH_DEPTH = 6;

    public static final int FAIL_TIME_INTERVAL = 15000;

    public static final int WRITE_QUEUE_TIMEOUT = 1500;

    public static final int VOTE_REQUEST_TIME_OUT = 1000;

    public static final int HEARTBEAT_REQUEST_TIMEOUT = 1000;

    public static final int DATASYNC_REQUEST_TIMEOUT = 1000;

    public static final int TRANSFER_REQUEST_TIMEOUT = 3000;

    public static final int TRANSFER_WATCH_REQUEST_TIMEOUT = 18000;

    public static final int CLIENT_TRY_CONNECT_TIMEOUT = 350;

    public static final int CLIENT_LOOP_WATCH_FAILED_WAIT_TIME = 2000;

    public static final int COUNT_DOWN_LATCH_MARGIN = 200;

    public static final boolean PERM_FAIL_NOT_PERMITTED = true;

    /**
     * The only long constant; EtcdParams keeps it in a long field with a long setter.
     */
    public static final long MAX_ACCEPTABLE_RP = 60000;

    public static final boolean ENABLE_DATA_HANDLE_SERVICE = true;

    public static final boolean ENABLE_HEARTBEAT_SENDER_SERVICE = true;

    public static final boolean ENABLE_WATCH_SERVICE = true;

    public static final boolean ENABLE_PERSISTENCE_SERVICE = true;

    public static final boolean ENABLE_DR_STATUS_SERVICE = true;

    public static final boolean ENABLE_DATA_SYNC_SERVICE = true;

}
