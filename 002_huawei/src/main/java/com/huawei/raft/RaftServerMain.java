package com.huawei.raft;

/**
 * raftServer 的启动类
 */
public final class RaftServerMain {
    /**
     * Holds only main and is never instantiated.
     */
    private RaftServerMain() {
    }

    /**
     * 主方法
     *
     * @param args 系统参数
     */
    public static void main(String[] args) {
        // 初始化本地context
        RaftManager.INSTANCE.loadLocalContext();
    }
}
