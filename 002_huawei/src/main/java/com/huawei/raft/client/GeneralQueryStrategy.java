package com.huawei.raft.client;

/**
 * this {@link GeneralQueryStrategy GeneralQueryStrategy} enum
 * define two general query strategies, please use them in raft cluster.
 */
public enum GeneralQueryStrategy {

    /**
     * prefer the leader.
     */
    LEADER_PREFER_STRATEGY,

    /**
     * find an available node by checking its health.
     */
    CHECK_HEALTH_STRATEGY

}
