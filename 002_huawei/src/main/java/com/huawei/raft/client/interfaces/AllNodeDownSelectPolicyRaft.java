/*
 * Declares the fallback used when every server is marked down: from id-to-host entries and a port,
 * it picks one server id and builds its client.
 */
package com.huawei.raft.client.interfaces;

import com.huawei.raft.bean.etcdbean.exception.EtcdException;
import com.huawei.raft.bean.message.response.RaftResponse;
import com.huawei.raft.client.clientutils.ArbiterBlockSocketClient;

import java.util.Map;

/**
 * The single constant reuses the random policy through a method reference, since both select
 * signatures match.
 */
public interface AllNodeDownSelectPolicyRaft {
    /**
     * 随机选择一个节点
     */
    AllNodeDownSelectPolicyRaft RANDOM_SELECT_ONE = SelectPolicyRaft.RANDOM_SELECT_ONE::select;

    /**
     * 选择所有集群服务活性监测有一次DOWN的情况下，要如何访问后端
     *
     * @return 当前选择的服务端的RaftServer Id和ArbiterSocketClient。
     */
    Map.Entry<String, ArbiterBlockSocketClient<RaftResponse>> select(Map<String, String> clusterInfos, int port)
            throws EtcdException;
}
