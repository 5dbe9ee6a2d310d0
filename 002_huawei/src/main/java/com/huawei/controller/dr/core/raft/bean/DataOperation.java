package com.huawei.controller.dr.core.raft.bean;

/**
 * raft协议可支持的请求类別枚举类。在客户端和服务端两侧，组成指令的关键组成
 */
public enum DataOperation {

    /**
     * 添加结点指令
     */
    ADD,

    /**
     * 获取结点指令
     */
    GET,

    /**
     * 列出结点指令
     */
    LIST,

    /**
     * 顺序写入指令
     */
    CREATE_ORDER_KEY,

    /**
     * 删除结点指令
     */
    DELETE,

    /**
     * 创建目录结点指令
     */
    CREATE_DIR,

    /**
     * 删除目录结点指令
     */
    DELETE_DIR,

    /**
     * 比较并交换指令
     */
    COMPARE_AND_SWAP,

    /**
     * 开始监听指令
     */
    START_WATCH,

    /**
     * Etcd成员查询命令
     */
    ETCD_MEMBERS,

    /**
     * 权限校验接口
     */
    PERM,

    /**
     * 列出已过期结点指令
     */
    LIST_EXPIRATION
}
