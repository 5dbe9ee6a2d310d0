package com.huawei.raft.client.affairthreads;

import com.huawei.aamonitor.server.config.EtcdParamConfigs;
import com.huawei.raft.bean.ResponseState;
import com.huawei.raft.bean.message.request.HeartbeatRequest;
import com.huawei.raft.bean.message.response.HeartbeatResponse;
import com.huawei.raft.client.clientutils.ArbiterBlockSocketClient;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * The only sender passing true: each reply or timeout here updates the shared heartbeat health
 * flag for the arbiter, and a refusal still counts as healthy.
 */
public class HeartbeatSenderThread extends SenderThread<HeartbeatRequest, HeartbeatResponse> {

    /**
     * constructer of heartbeat message sender.
     *
     * @param heartbeatRequest heartbeatRequest for send
     * @param responseStateMap response will note down in map
     * @param entry            entry value
     * @param countDownLatch   countdownLatch
     */
    public HeartbeatSenderThread(HeartbeatRequest heartbeatRequest, Map<String, ResponseState> responseStateMap,
            Map.Entry<String, ArbiterBlockSocketClient<HeartbeatResponse>> entry, CountDownLatch countDownLatch) {
        super(heartbeatRequest, responseStateMap, entry, countDownLatch, true);
    }

    @Override
    protected int timeout() {
        return EtcdParamConfigs.ETCD_PARAMS_CONFIG.getHeartbeatRequestTimeout();
    }

}
