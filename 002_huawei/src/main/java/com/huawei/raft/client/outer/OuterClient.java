/*
 * Sends one request to a single server and decides whether the answer is usable. A synced response
 * is returned. An unsynced response whose error code is not 400 is also returned, so the caller
 * treats it as an answer. Code 400 or no response gives an empty result, which makes
 * AbstractRaftClient try another node.
 */
package com.huawei.raft.client.outer;

import com.huawei.controller.dr.core.raft.bean.message.RaftRequest;
import com.huawei.raft.bean.message.response.RaftResponse;
import com.huawei.raft.client.clientutils.ArbiterBlockSocketClient;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 所有访问1次的Client实例。
 */
public class OuterClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(OuterClient.class);
    /**
     * The entry's key is the server id and its value is the socket client; the entry is stored as
     * given.
     */
    private final Map.Entry<String, ArbiterBlockSocketClient<RaftResponse>> client;

    /**
     * send query msg to server
     *
     * @param timeoutInMs 此次查询超时时长
     * @param raftRequest 查询的消息主体结构，用来查询操作和键值
     * @return 目标消息的相应结果
     */
    public Optional<RaftResponse> query(int timeoutInMs, RaftRequest raftRequest) {
        Optional<RaftResponse> outerResponse = client.getValue().sendBusinessMsg(raftRequest, timeoutInMs);
        if (outerResponse.filter(RaftResponse::getIsSynced).isPresent()) {
            LOGGER.info("send RaftRequest to [{}-{}] is well synced.",
                    client.getValue().getHost(), client.getKey());
            return outerResponse;
        }
        LOGGER.warn("send RaftRequest to [{}-{}] is not well synced. [{}]:[{}]",
                client.getValue().getHost(), client.getKey(),
                raftRequest.getOperation(), raftRequest.getContent());
        // When the response is unsynced, getEtcdException must be non-null, since its error code
        // is read here and below.
        outerResponse.ifPresent(raftResponse -> LOGGER.warn("send RaftRequest to [{}-{}]" +
                        " is not well synced. etcdException:[{}],",
                client.getValue().getHost(), client.getKey(), raftResponse.getEtcdException().getErrorCode()));
        // Example: code 400 fails the filter and falls through to empty; any other code returns
        // the unsynced response.
        if (outerResponse.filter(raftResponse -> raftResponse.getEtcdException().getErrorCode() != 400).isPresent()) {
            return outerResponse;
        }
        return Optional.empty();
    }

    public OuterClient(Map.Entry<String, ArbiterBlockSocketClient<RaftResponse>> client) {
        this.client = client;
    }
}
