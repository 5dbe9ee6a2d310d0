package com.huawei.raft.bean;

/**
 * 集群状态
 */
public enum State {
    /**
     * leader节点
     */
    LEADER,
    /**
     * follower节点
     */
    FOLLOWER,
    /**
     * 选举节点
     */
    CANDIDATE
}
