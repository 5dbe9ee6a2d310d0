/*
 * Sends one vote request to every target in parallel through a shared pool. The inherited
 * sendRequest then waits on the latch and returns the number of targets that left an accepted
 * state in the shared response map.
 */
package com.huawei.raft.client.inner;

import com.huawei.aamonitor.server.config.EtcdParamConfigs;
import com.huawei.raft.bean.message.request.VoteRequest;
import com.huawei.raft.bean.message.response.VoteResponse;
import com.huawei.raft.client.affairthreads.VoteSenderThread;
import com.huawei.raft.client.clientutils.ArbiterBlockSocketClient;
import com.huawei.raft.thread.HaMonitorExecutorServiceUtil;
import com.huawei.raft.thread.abortpolicyparams.AbortPoolParamsSmall;

import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Vote client management.
 */
public class VoteSenderClients extends ClusterClients<VoteRequest, VoteResponse> {
    /**
     * Vote sender thread pool
     */
    private static final ThreadPoolExecutor VOTE_SENDER_POOL =
            HaMonitorExecutorServiceUtil.getThreadPoolByName(new AbortPoolParamsSmall(
                    VoteSenderThread.class.getSimpleName()));

    public VoteSenderClients(Map<String, ArbiterBlockSocketClient<VoteResponse>> clients) {
        super(clients);
    }

    @Override
    protected void submitInThreadPool(VoteRequest voteRequest) {
        // No target is skipped, so the latch, sized to all clients, is counted down only by the
        // sender tasks, which share it and the response map.
        clients.entrySet().forEach(
                entry -> VOTE_SENDER_POOL.submit(new VoteSenderThread(
                        voteRequest, responseStateMap, entry, countDownLatch)));
    }

    @Override
    protected int requestTimeout() {
        // sendRequest waits this value plus the configured latch margin before counting votes.
        return EtcdParamConfigs.ETCD_PARAMS_CONFIG.getVoteRequestTimeOut();
    }
}
