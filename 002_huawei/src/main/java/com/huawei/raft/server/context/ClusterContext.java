/*
 * Holds one node's cluster view and mutable Raft state: its own instance id, the inner and outer
 * ports, a map keyed by instance id whose values are handed to ClientBuilder, a state that starts
 * as FOLLOWER and a term that starts at 0. Getters hand out the live atomic holders, so every
 * caller shares and changes the same state and term. generateClients builds blocking clients to
 * the other members, and can keep only peers whose heartbeat flag in SenderThread is good.
 */
package com.huawei.raft.server.context;

import com.huawei.raft.bean.State;
import com.huawei.raft.client.affairthreads.SenderThread;
import com.huawei.raft.client.clientutils.AbstractArbiterSocketClient;
import com.huawei.raft.client.clientutils.ArbiterBlockSocketClient;
import com.huawei.raft.client.clientutils.ClientBuilder;
import com.huawei.raft.server.core.model.DataContainer;
import com.huawei.raft.server.core.model.impl.SimpleMessageContainer;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 集群上下文
 */
public class ClusterContext {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClusterContext.class);

    /**
     * 打包启动的local实例id
     */
    protected final String localInstanceId;

    /**
     * 端口号
     */
    protected final int serverPort;

    /**
     * outer raft port
     */
    protected final int outerPort;

    /**
     * 集群map
     */
    protected final Map<String, String> clusterMaps;

    /**
     * 本机状态, 初始follower,通过选举选leader
     */
    protected AtomicReference<State> state = new AtomicReference<>(State.FOLLOWER);

    /**
     * 本地容器
     */
    protected DataContainer dataContainer = SimpleMessageContainer.INSTANCE;

    /**
     * 本地任期
     */
    protected AtomicInteger term = new AtomicInteger(0);

    /**
     * 构造函数
     *
     * @param instanceId local instanceId
     * @param serverPort port
     * @param outerPort outer raft port
     * @param clusterMaps clusterMaps
     */
    public ClusterContext(String instanceId, int serverPort,int outerPort, Map<String, String> clusterMaps) {
        this.localInstanceId = instanceId;
        this.outerPort = outerPort;
        this.serverPort = serverPort;
        this.clusterMaps = clusterMaps;
        // Registers heartbeat tracking for every key of clusterMaps, the local id included, before
        // any client is generated. The map is kept by reference, so later changes to it show up
        // here.
        SenderThread.initHeartbeatGood(clusterMaps.keySet());
    }

    /**
     * generateClients
     *
     * @param inboundType inboundType
     * @param <I>         泛型
     * @return Map<String, ArbiterBlockSocketClient<I>>
     */
    public <I> Map<String, ArbiterBlockSocketClient<I>> generateClients(Class<I> inboundType) {
        return generateClients(inboundType, false);
    }

    /**
     * generateClients
     *
     * @param inboundType inboundType
     * @param healthCheck healthCheck
     * @param <I>         泛型
     * @return Map<String, ArbiterBlockSocketClient<I>>
     */
    public <I> Map<String, ArbiterBlockSocketClient<I>> generateClients(Class<I> inboundType, boolean healthCheck) {
        // Peers are the map entries other than localInstanceId, and every client targets
        // serverPort, not outerPort. For example, with members A, B and C, local A and B's
        // heartbeat flag bad, healthCheck false yields clients for B and C, and true yields only
        // C. ClientBuilder.builder is called for each peer on every call.
        return clusterMaps.entrySet().stream().filter(e -> !localInstanceId.equals(e.getKey()))
                .filter(e -> !healthCheck || SenderThread.findHeartbeatGood(e.getKey()))
                .map(e -> ClientBuilder.builder(inboundType, e.getValue(), serverPort, e.getKey()))
                .collect(Collectors.toMap(AbstractArbiterSocketClient::getInstanceId, c -> c));
    }

    public String getLocalInstanceId() {
        return localInstanceId;
    }

    public int getServerPort() {
        return serverPort;
    }

    public int getOuterPort() {
        return outerPort;
    }

    public AtomicReference<State> getState() {
        return state;
    }

    public DataContainer getDataContainer() {
        return dataContainer;
    }

    public AtomicInteger getTerm() {
        return term;
    }

    public Map<String, String> getClusterMaps() {
        return clusterMaps;
    }
}
