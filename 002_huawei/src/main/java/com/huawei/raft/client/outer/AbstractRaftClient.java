/*
 * Sends one RaftRequest to a cluster of servers and returns a RaftResponse, never throwing for a
 * failed node. queryByStrategy picks one of two paths: round-robin over servers marked healthy, or
 * leader-first with retries on other nodes. Both paths build socket clients from clusterInfos and
 * outerPort, send through OuterClient via queryResponseFromOneNode, and shut the clients down
 * afterwards. The last known leader id is static, so all instances share it; responses update it
 * and failures clear it. The constructor only loads the cluster config, so the strategy, id list,
 * host map, health map, port, node count and fallback policy must be set before querying.
 */
package com.huawei.raft.client.outer;

import com.huawei.controller.dr.core.raft.bean.message.RaftRequest;
import com.huawei.raft.bean.etcdbean.exception.EtcdErrorMessages;
import com.huawei.raft.bean.etcdbean.exception.EtcdException;
import com.huawei.raft.bean.message.response.RaftResponse;
import com.huawei.raft.client.GeneralQueryStrategy;
import com.huawei.raft.client.clientutils.AbstractArbiterSocketClient;
import com.huawei.raft.client.clientutils.ArbiterBlockSocketClient;
import com.huawei.raft.client.clientutils.ClientBuilder;
import com.huawei.raft.client.interfaces.AllNodeDownSelectPolicyRaft;
import com.huawei.raft.config.ClusterConfig;
import com.huawei.raft.utils.ArrayUtils;
import com.huawei.raft.utils.LoadInfoUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractRaftClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractRaftClient.class);
    /**
     * Maps server id to a health flag; selectServer unboxes the value, so every id in idList needs
     * an entry here.
     */
    protected final ConcurrentHashMap<String, Boolean> clusterHealth = new ConcurrentHashMap<>();
    /**
     * Only resetLeaderId writes this, to a response's leader id or to null after a failed query;
     * being static, it is shared by all clients.
     */
    private static String leaderId;
    protected ClusterConfig clusterConfig;
    /**
     * Incremented on each selectServer call, so successive calls start at different positions in
     * idList.
     */
    private final AtomicInteger clientCount = new AtomicInteger(0);
    /**
     * leaderFoundQuery's fallback loop skips nodes whose host equals this address.
     */
    private final String localIp;
    protected AllNodeDownSelectPolicyRaft allNodeDownSelectPolicyRaft;
    protected GeneralQueryStrategy generalQueryStrategy;
    /**
     * Used as the index range of the fallback loop, so it must not exceed the number of client
     * entries.
     */
    protected int clusterNum;
    protected List<String> idList;
    protected int outerPort;
    /**
     * Server id to host; combined with outerPort to build each socket client.
     */
    protected ConcurrentHashMap<String, String> clusterInfos;

    /**
     * 加载集群配置并获取本机IP
     */
    protected AbstractRaftClient() {
        LOGGER.info("start to init cluster info for client.");
        clusterConfig = LoadInfoUtils.loadClusterConfig();
        localIp = clusterConfig.getLocalIp();
    }

    private static void resetLeaderId(String newLeaderId) {
        leaderId = newLeaderId;
    }

    /**
     * A null strategy makes the enum switch throw NullPointerException before any case runs.
     */
    protected RaftResponse queryByStrategy(RaftRequest raftRequest, int timeoutInMs) {
        switch (generalQueryStrategy) {
            case LEADER_PREFER_STRATEGY:
                return queryPreferLeaderNode(raftRequest, timeoutInMs);
            case CHECK_HEALTH_STRATEGY:
                return queryCheckedNode(raftRequest, timeoutInMs);
            default:
                throw new IllegalStateException("Unexpected value: " + generalQueryStrategy);
        }
    }

    /**
     * 采用QueryCheckedStrategy，使用自身心跳检测来寻找到目标server，若没有则返回错误。
     *
     * @return 查询结果
     */
    protected RaftResponse queryCheckedNode(RaftRequest raftRequest, int timeoutInMs) {
        Map.Entry<String, ArbiterBlockSocketClient<RaftResponse>> socketClient;
        try {
            // An EtcdException from selection becomes a failed response instead of propagating.
            socketClient = selectServer();
        } catch (EtcdException etcdException) {
            return new RaftResponse(false, etcdException);
        }
        try {
            // Index 0 is only used in a log line here, not to pick the server.
            final Optional<RaftResponse> raftResponseOptional = queryResponseFromOneNode(raftRequest, timeoutInMs, 0,
                    socketClient);
            return raftResponseOptional.orElseGet(() -> new RaftResponse(false,
                    EtcdErrorMessages.generateHealthCheckWrongMsg(raftRequest)));
        } finally {
            // The single client built by selectServer is shut down whether or not the query
            // succeeded.
            socketClient.getValue().shutdown();
        }
    }

    /**
     * Round robin: e.g. idList [a, b, c] and count 5 give index 2, c; if c is down, count becomes
     * 6 and a is checked next. The loop runs idList.size() times, so each id is checked once per
     * call.
     */
    private Map.Entry<String, ArbiterBlockSocketClient<RaftResponse>> selectServer()
            throws EtcdException {
        int count = Math.abs(clientCount.incrementAndGet());
        for (String elem : idList) {
            // The loop variable is only logged; the index comes from count.
            LOGGER.debug("iterating elem [{}] in selectServer", elem);
            int modulo = count % idList.size();
            String idThis = idList.get(modulo);
            if (clusterHealth.get(idThis)) {
                // Builds a client only for the chosen id; if clusterInfos lacks that id, next()
                // throws NoSuchElementException.
                return clusterInfos.entrySet()
                        .parallelStream()
                        .filter(entry -> idThis.equals(entry.getKey()))
                        .map(entry ->
                                ClientBuilder.builder(RaftResponse.class, entry.getValue(), outerPort, entry.getKey()))
                        .collect(Collectors.toMap(AbstractArbiterSocketClient::getInstanceId, socketClient -> socketClient))
                        .entrySet()
                        .iterator()
                        .next();
            } else {
                // do not try current known malfunction server.
                count++;
            }
        }
        // Reached only when every id in idList is marked down; this policy may throw
        // EtcdException.
        return allNodeDownSelectPolicyRaft.select(clusterInfos, outerPort);
    }

    /**
     * 采用QueryPreferLeaderNode，客户端尝试去连的过程中
     * 1. 连接优先级是 已经知道的leaderNode->随机节点，如果不是leader从follower获取到leaderId后重试（leader当改变后无法获取到正确结果)
     * 2. 连接方案采用重试的方案
     *
     * @return 查询结果
     */
    protected RaftResponse queryPreferLeaderNode(RaftRequest raftRequest, int timeoutInMs) {
        // 获取当前实例句柄
        List<Map.Entry<String, ArbiterBlockSocketClient<RaftResponse>>> clientInfos = extractClientInfos();
        // Clients for all nodes are built up front and shut down in finally, whether a result is
        // returned or an exception escapes.
        try {
            return leaderFoundQuery(raftRequest, timeoutInMs, clientInfos);
        } finally {
            // 释放连接
            clientInfos.forEach(client -> client.getValue().shutdown());
        }
    }

    protected RaftResponse leaderFoundQuery(RaftRequest raftRequest, int timeoutInMs,
                                            List<Map.Entry<String, ArbiterBlockSocketClient<RaftResponse>>> clientInfos) {
        // Stays null when no leader is known, so the equals check in the fallback loop never
        // matches and no node is skipped as leader.
        Map.Entry<String, ArbiterBlockSocketClient<RaftResponse>> socketClientEntryLeader = null;
        // 若当前有leaderId就尝试往leader发送消息
        if (leaderId != null) {
            LOGGER.info("leaderId is {}", leaderId);
            final Optional<Map.Entry<String, ArbiterBlockSocketClient<RaftResponse>>>
                    socketClientEntryLeaderFound = clientInfos.stream()
                    .filter(client -> client.getKey().equals(leaderId)).findFirst();

            // The remembered leader is no longer among the clients; clearing it makes the next
            // call go straight to the fallback loop.
            if (!socketClientEntryLeaderFound.isPresent()) {
                // 出现这种情况时，说明leaderId已经变更，但并没有获取到
                // 这时重置leader，下次重试
                String wrongLeaderId = leaderId;
                resetLeaderId(null);
                return new RaftResponse(false, EtcdErrorMessages.generateLeaderWrongMsg(wrongLeaderId));
            }

            socketClientEntryLeader = socketClientEntryLeaderFound.get();

            // The index only feeds log lines.
            int leaderIndex = clientInfos.indexOf(socketClientEntryLeader);
            Optional<RaftResponse> raftResponse = queryResponseFromOneNode(raftRequest, timeoutInMs, leaderIndex,
                    socketClientEntryLeader);
            // An empty result means the leader failed; queryResponseFromOneNode has already
            // cleared leaderId.
            if (raftResponse.isPresent()) {
                return raftResponse.get();
            }
            LOGGER.info("leader index:[{}]", leaderIndex);
        }
        // leader不可用时，随机尝试非leader且非本机IP的服务
        for (int i : ArrayUtils.randomIndexSublist(clusterNum, clusterNum - 1)) {
            LOGGER.info("trying to connect index: [{}]", i);
            final Map.Entry<String, ArbiterBlockSocketClient<RaftResponse>> socketClientEntry =
                    clientInfos.get(i);
            // Skips the leader already tried and any node on this machine's own IP.
            if (!socketClientEntry.equals(socketClientEntryLeader)
                    && !socketClientEntry.getValue().getHost().equals(localIp)) {
                Optional<RaftResponse> raftResponse = queryResponseFromOneNode(raftRequest, timeoutInMs, i, socketClientEntry);
                if (raftResponse.isPresent()) {
                    return raftResponse.get();
                }
            }
        }

        // Returned when the leader and every candidate tried gave no usable response.
        return new RaftResponse(false, EtcdErrorMessages.generateAllNodesDownMsg(raftRequest));
    }

    /**
     * Copied into an ArrayList so the caller can use indexOf and get(i); the order follows the
     * collected map, keyed by instance id, not clusterInfos.
     */
    protected List<Map.Entry<String, ArbiterBlockSocketClient<RaftResponse>>> extractClientInfos() {
        return new ArrayList<>(clusterInfos
                .entrySet()
                .parallelStream()
                .map(entry ->
                        ClientBuilder.builder(RaftResponse.class, entry.getValue(), outerPort, entry.getKey()))
                .collect(Collectors.toMap(AbstractArbiterSocketClient::getInstanceId, socketClient -> socketClient))
                .entrySet());
    }

    /**
     * serverIndex is only logged. Empty means try another node: no response, or a response
     * OuterClient rejected. A present response may still be unsynced if its error code is not 400.
     */
    protected Optional<RaftResponse> queryResponseFromOneNode(RaftRequest raftRequest,
                                                              int timeoutInMs,
                                                              int serverIndex,
                                                              Map.Entry<String,
                                                                      ArbiterBlockSocketClient<RaftResponse>> socketClientEntry) {
        try {
            Date startTime = new Date();
            LOGGER.info("query RaftRequest [{}]:[{}]:[{}] [{}]:[{}]", socketClientEntry.getKey(),
                    startTime, raftRequest.getGuestIndex(),
                    raftRequest.getOperation(), raftRequest.getContent());
            // 正常处理消息
            OuterClient outerClient = new OuterClient(socketClientEntry);
            final Optional<RaftResponse> optionalOuterResponse = outerClient.query(timeoutInMs, raftRequest);
            // Elapsed milliseconds between the two Date readings, logged for each request.
            long spentTime = new Date().getTime() - startTime.getTime();
            LOGGER.info("spent time:[{}] host:[{}] for request [{}]:[{}]:[{}]",
                    spentTime, socketClientEntry.getKey(), raftRequest.getGuestIndex(),
                    raftRequest.getOperation(), raftRequest.getContent());
            if (!optionalOuterResponse.isPresent()) {
                LOGGER.info("failed to get good response from node with index {}, original leaderId:[{}]"
                        + ", reset as [null]", serverIndex, leaderId);
                // Any node failing clears the shared leader, so the next leader-first query does
                // not try it first.
                resetLeaderId(null);
                return Optional.empty();
            }
            RaftResponse raftResponse = optionalOuterResponse.get();
            // A response without an EtcdResult is returned as is and leaves leaderId unchanged.
            if (raftResponse.getEtcdResult() == null) {
                LOGGER.info("result:{}, responseMsg:{}", raftResponse.getIsSynced(), raftResponse.getResponseMsg());
                return Optional.of(raftResponse);
            }
            LOGGER.info("result:{}, responseMsg:{}, responseNode:{}, leaderNodeId:{}",
                    raftResponse.getIsSynced(), raftResponse.getResponseMsg(),
                    raftResponse.getEtcdResult().getNode(), raftResponse.getEtcdLeaderId());
            LOGGER.info("original leaderId:{}, now leaderId:{}", leaderId, raftResponse.getEtcdLeaderId());
            // 写上正确的leaderId
            resetLeaderId(raftResponse.getEtcdLeaderId());
            return Optional.of(raftResponse);
        } catch (IllegalStateException e) {
            LOGGER.error("e:[{}]", e.getMessage());
            return Optional.empty();
        }
    }
}
