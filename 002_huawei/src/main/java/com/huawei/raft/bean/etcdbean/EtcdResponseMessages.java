/*
 * Holds fixed status message texts and builds the success text for a data operation.
 */
package com.huawei.raft.bean.etcdbean;

import com.huawei.controller.dr.core.raft.bean.DataOperation;

import java.util.Locale;

/**
 * etcd api的返回的message消息
 */
public final class EtcdResponseMessages {
    private EtcdResponseMessages() {
    }

    /**
     * 获取成员成功的消息
     */
    public static final String MEMBER_GET_SUCCESS = "succeeded to get members";

    /**
     * 成功生成信息
     *
     * @param dataOperation 数据工作内容
     * @return 成功消息
     */
    public static String generateSuccessMsg(DataOperation dataOperation) {
        // Lowercases the operation's toString with Locale.ROOT, so the text does not depend on the
        // JVM's default locale. A value printing as SET gives "set operation succeeded."
        return String.format(Locale.ROOT, "%s operation succeeded.", dataOperation.toString().toLowerCase(Locale.ROOT));
    }

    /**
     * 健康检查成功的信息
     */
    public static final String HEALTH_CHECK_SUCCESS = "health check operation succeeded.";
}
