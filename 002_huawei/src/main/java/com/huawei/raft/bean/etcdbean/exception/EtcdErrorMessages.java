/*
 * Builds English error texts for raft synchronization failures. It holds four fixed strings plus
 * static helpers that put a RaftRequest's operation and content, a cause's class, or a leader id
 * into a template. All formatting uses Locale.ROOT, so the text does not vary with the node's
 * default locale.
 */
package com.huawei.raft.bean.etcdbean.exception;

import com.huawei.controller.dr.core.raft.bean.message.RaftRequest;

import java.util.Locale;

/**
 * Etcd 异常信息生成类
 */
public final class EtcdErrorMessages {

    /**
     * 同步是本地错误
     */
    public static final String EXCEPTION_MSG_INNER_ERROR = "Synchronization failed, inner cluster sync error.";

    /**
     * 候选人不能处理外部请求
     */
    public static final String CANDIDATE_REFUSE_ERROR =
            "receiving outer request when local node is candidate.";

    /**
     * 转化数据失败
     */
    public static final String CONVERT_ERROR_MSG = "failed to convert input to given Object";

    /**
     * 领导人信息异常
     */
    public static final String LEADER_CHANGING_MSG = "failed to sync because leader is changing";

    /**
     * Private, so the class serves only as a holder of static members.
     */
    private EtcdErrorMessages() {
        //空的私有构造器
    }

    /**
     * 生成异常信息
     *
     * @param raftRequest 数据日志
     * @param e 异常
     * @param processName 处理名字
     * @return 包含异常日志的日志
     */
    public static String generateExceptionFoundMsg(RaftRequest raftRequest,
            Throwable e, String processName) {
        // Only the class of the throwable goes into the text, not its message, and a null e throws
        // NullPointerException. The request is printed through its toString; for example,
        // processName "sync" gives "during [sync] for request [...], found: [class
        // java.io.IOException]".
        return String
                .format(Locale.ROOT, "during [%s] for request [%s], found: [%s]", processName,
                        raftRequest, e.getClass());
    }

    /**
     * 未知操作信息
     *
     * @param raftRequest 数据日志
     * @param procedure 程序名称
     * @return 格式化信息
     */
    public static String generateUnknownOperationMsg(RaftRequest raftRequest, String procedure) {
        // The two literals join into one pattern, so the output reads "unknown Operation [op] Type
        // during solve [procedure] request."
        return String
                .format(Locale.ROOT, "unknown Operation [%s] " + "Type during solve [%s] request.",
                        raftRequest.getOperation(), procedure);
    }

    /**
     * 健康检查异常信息
     *
     * @param raftRequest 心跳日志
     * @return 异常信息
     */
    public static String generateHealthCheckWrongMsg(RaftRequest raftRequest) {
        // The braces inside the pattern are literal text, so operation and content appear as
        // [{op}:{content}].
        return String.format(Locale.ROOT,
                "Failed to query raftRequest [{%s}:{%s}]."
                        + " After health check but failed query!!", raftRequest.getOperation(),
                raftRequest.getContent());
    }

    /**
     * 同步丢失失败信息
     *
     * @param raftRequest 心跳信息
     * @return 异常信息
     */
    public static String generateSyncLostMsg(RaftRequest raftRequest) {
        // Uses the same operation and content pair as the health-check message, here for a
        // follower that got no reply from the leader.
        return String.format(Locale.ROOT,
                "Synchronization failed, local follower didn't receive "
                        + "response from leader. [%s]:[%s]", raftRequest.getOperation(),
                raftRequest.getContent());
    }

    /**
     * 领导异常信息
     *
     * @param leaderInstanceId 实例ID
     * @return 异常信息
     */
    public static String generateLeaderWrongMsg(String leaderInstanceId) {
        // Only the leader id is reported; no request is needed.
        return String.format(Locale.ROOT, "leader id:[%s] is not in cluster", leaderInstanceId);
    }

    /**
     * 所有节点不可用信息
     *
     * @param raftRequest 原始消息
     * @return 异常信息
     */
    public static String generateAllNodesDownMsg(RaftRequest raftRequest) {
        // Carries the operation and content inside literal braces, like the health-check message,
        // followed by fixed text about more than half of the nodes.
        return String
                .format(Locale.ROOT,
                        "Failed to query raftRequest [{%s}:{%s}]. After trying to query in more "
                                + "than half nodes in cluster, no good response received.",
                        raftRequest.getOperation(), raftRequest.getContent());
    }

}
