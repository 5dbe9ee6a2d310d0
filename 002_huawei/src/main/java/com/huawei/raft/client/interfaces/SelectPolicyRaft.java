/*
 * Picks one server from an id-to-host map and builds a socket client for it. Both policies build
 * clients for the entries they keep, collect them into a map keyed by instance id, and return that
 * map's first entry. The random policy falls back to the first-entry policy when no strong random
 * source exists.
 */
package com.huawei.raft.client.interfaces;

import com.huawei.raft.bean.message.response.RaftResponse;
import com.huawei.raft.client.clientutils.AbstractArbiterSocketClient;
import com.huawei.raft.client.clientutils.ArbiterBlockSocketClient;
import com.huawei.raft.client.clientutils.ClientBuilder;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The result is the first entry of the collected map, so it need not be the first entry of
 * clusterInfos; an empty map makes next() throw NoSuchElementException.
 */
interface SelectPolicyRaft {
    /**
     * 选择第一个节点
     */
    SelectPolicyRaft SELECT_FIRST_ONE = (clusterInfos1, port) -> clusterInfos1.entrySet()
            .stream()
            .map(entry ->
                    ClientBuilder.builder(RaftResponse.class, entry.getValue(), port, entry.getKey()))
            .collect(Collectors.toMap(AbstractArbiterSocketClient::getInstanceId, socketClient -> socketClient))
            .entrySet()
            .iterator()
            .next();

    /**
     * 随机选择一个节点，无法获取强随机数时退回选择第一个节点
     */
    SelectPolicyRaft RANDOM_SELECT_ONE = (clusterInfos1, port) -> {
        try {
            // nextInt(size) gives a value in [0, size), e.g. 0 to 2 for three servers, so at least
            // one entry is left after skip; an empty map makes nextInt(0) throw
            // IllegalArgumentException.
            return clusterInfos1.entrySet()
                    .stream()
                    .skip(SecureRandom.getInstanceStrong().nextInt(clusterInfos1.size()))
                    .map(entry ->
                            ClientBuilder.builder(RaftResponse.class, entry.getValue(), port, entry.getKey()))
                    .collect(Collectors.toMap(AbstractArbiterSocketClient::getInstanceId, socketClient -> socketClient))
                    .entrySet()
                    .iterator()
                    .next();
        } catch (NoSuchAlgorithmException e) {
            // Only NoSuchAlgorithmException from getInstanceStrong reaches here; other failures
            // propagate.
            return SELECT_FIRST_ONE.select(clusterInfos1, port);
        }
    };

    /**
     * 选择要访问的后端
     *
     * @return 当前选择的服务端的RaftServer Id和ArbiterSocketClient。
     */
    Map.Entry<String, ArbiterBlockSocketClient<RaftResponse>> select(Map<String, String> clusterInfos, int port);
}
