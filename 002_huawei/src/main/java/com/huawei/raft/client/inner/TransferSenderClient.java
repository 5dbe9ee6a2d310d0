/*
 * Forwards a request that reached this node to the cluster leader over a single blocking client
 * and returns the leader's reply. transferOuterRequestToLeader first checks the local context for
 * a known leader and checks for a client entry. sendAndGetOuterRequestResult then sends with the
 * timeout chosen by loadTimeout. A failed check or a missing reply yields an empty Optional.
 */
package com.huawei.raft.client.inner;

import com.huawei.aamonitor.server.config.EtcdParamConfigs;
import com.huawei.controller.dr.core.raft.bean.DataOperation;
import com.huawei.controller.dr.core.raft.bean.message.RaftRequest;
import com.huawei.raft.RaftManager;
import com.huawei.raft.bean.message.LeaderInfo;
import com.huawei.raft.bean.message.response.RaftResponse;
import com.huawei.raft.client.clientutils.ArbiterBlockSocketClient;
import com.huawei.raft.server.context.LocalContext;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Proxy request transfer
 */
public class TransferSenderClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(TransferSenderClient.class);

    /**
     * Client entry of the leader the request is transferred to
     */
    protected final Map.Entry<String, ArbiterBlockSocketClient<RaftResponse>> clients;

    public TransferSenderClient(Map.Entry<String, ArbiterBlockSocketClient<RaftResponse>> clients) {
        this.clients = clients;
    }

    /**
     * Transfer outer request result to leader
     *
     * @param raftRequest transfer request
     * @return transfer result
     */
    public Optional<RaftResponse> transferOuterRequestToLeader(RaftRequest raftRequest) {
        LocalContext localContext = RaftManager.INSTANCE.loadLocalContext();

        // A null leader means the node currently has no leader, so nothing is sent. The leader is
        // only read from the local context; the send always goes to the entry given at
        // construction.
        LeaderInfo leaderInfo = localContext.getLeaderInfo().get();
        if (leaderInfo == null) {
            LOGGER.warn("Receiving raftRequest while local node is beyond cluster(no leader state)."
                    + "local state:{}", localContext.getState().get());
            return Optional.empty();
        }
        // The entry given at construction may be null. In that case the request is dropped, and
        // the known leader info is logged.
        if (clients == null) {
            LOGGER.warn("send outer request to no clients!! local leaderInfo:[{}]", leaderInfo);
            return Optional.empty();
        }
        return sendAndGetOuterRequestResult(raftRequest, clients);
    }

    private Optional<RaftResponse> sendAndGetOuterRequestResult(
            RaftRequest raftRequest, Map.Entry<String, ArbiterBlockSocketClient<RaftResponse>> entry) {
        int timeout = loadTimeout(raftRequest);
        // sendBusinessMsg connects, sends and waits up to the timeout, and it shuts the client's
        // event loop group down in its finally block. It returns empty when the connect fails or
        // no reply arrives.
        Optional<RaftResponse> optionalDataSyncResponse = entry.getValue().sendBusinessMsg(raftRequest, timeout);
        if (optionalDataSyncResponse.isPresent()) {
            LOGGER.info("transfer RaftRequest to leader [{}-{}]is well synced.", entry.getValue().getHost(), entry.getKey());
            return optionalDataSyncResponse;
        }
        LOGGER.warn("transfer RaftRequest to leader [{}-{}] is not well synced.", entry.getValue().getHost(), entry.getKey());
        return Optional.empty();
    }

    /**
     * Both timeouts are read from the configuration on every call, so a changed value applies to
     * the next transfer. For example, a START_WATCH request gets the watch timeout, and any other
     * operation gets the transfer timeout.
     */
    private int loadTimeout(RaftRequest raftRequest) {
        int transferRequestTimeout = EtcdParamConfigs.ETCD_PARAMS_CONFIG.getTransferRequestTimeout();
        int transferWatchRequestTimeout = EtcdParamConfigs.ETCD_PARAMS_CONFIG.getTransferWatchRequestTimeout();
        // start watch requests use their own timeout
        return raftRequest.getOperation().equals(DataOperation.START_WATCH)
                ? transferWatchRequestTimeout : transferRequestTimeout;
    }
}
