package com.huawei.raft.bean;

/**
 * response 状态
 */
public enum ResponseState {
    /**
     * 接收
     */
    ACCEPTED,
    /**
     * 拒绝
     */
    REFUSED,
    /**
     * 无返回
     */
    NO_RESPONSE
}
