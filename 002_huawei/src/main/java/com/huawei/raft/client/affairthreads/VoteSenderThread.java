/*
 * Sends a VoteRequest to one arbiter through the base SenderThread, which records ACCEPTED,
 * REFUSED or NO_RESPONSE for that arbiter in the shared map and then counts down the latch.
 */
package com.huawei.raft.client.affairthreads;

import com.huawei.aamonitor.server.config.EtcdParamConfigs;
import com.huawei.raft.bean.ResponseState;
import com.huawei.raft.bean.message.request.VoteRequest;
import com.huawei.raft.bean.message.response.VoteResponse;
import com.huawei.raft.client.clientutils.ArbiterBlockSocketClient;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class VoteSenderThread extends SenderThread<VoteRequest, VoteResponse> {

    /**
     * construct VoteSenderThread.
     *
     * @param voteRequest      voteRequest object.
     * @param responseStateMap responseStateMap
     * @param entry            entry
     * @param countDownLatch   countDownLatch
     */
    public VoteSenderThread(VoteRequest voteRequest, Map<String, ResponseState> responseStateMap,
            Map.Entry<String, ArbiterBlockSocketClient<VoteResponse>> entry, CountDownLatch countDownLatch) {
        // Passing false keeps vote outcomes out of the static heartbeat health map; the heartbeat
        // sender passes true instead.
        super(voteRequest, responseStateMap, entry, countDownLatch, false);
    }

    @Override
    protected int timeout() {
        // The timeout is read from the shared config each time the task runs, so a changed value
        // applies to the next vote sent.
        return EtcdParamConfigs.ETCD_PARAMS_CONFIG.getVoteRequestTimeOut();
    }

}
