/*
 * Sends one heartbeat request to every target in parallel through a shared pool. The inherited
 * sendRequest then waits on the latch and returns how many targets left an accepted state in the
 * shared response map.
 */
package com.huawei.raft.client.inner;

import com.huawei.aamonitor.server.config.EtcdParamConfigs;
import com.huawei.raft.bean.message.request.HeartbeatRequest;
import com.huawei.raft.bean.message.response.HeartbeatResponse;
import com.huawei.raft.client.affairthreads.HeartbeatSenderThread;
import com.huawei.raft.client.clientutils.ArbiterBlockSocketClient;
import com.huawei.raft.thread.HaMonitorExecutorServiceUtil;
import com.huawei.raft.thread.abortpolicyparams.AbortPoolParamsSmall;

import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Heartbeat client management.
 */
public class HeartbeatSenderClients extends ClusterClients<HeartbeatRequest, HeartbeatResponse> {
    /**
     * Heartbeat sender thread pool
     */
    private static final ThreadPoolExecutor HEARTBEAT_SENDER_POOL =
            HaMonitorExecutorServiceUtil.getThreadPoolByName(new AbortPoolParamsSmall(
                    HeartbeatSenderThread.class.getSimpleName()));

    public HeartbeatSenderClients(Map<String, ArbiterBlockSocketClient<HeartbeatResponse>> clients) {
        super(clients);
    }

    @Override
    protected void submitInThreadPool(HeartbeatRequest heartbeatRequest) {
        // Every target gets a task, with no health filter. The latch is therefore counted down
        // only by the sender tasks, which receive it together with the shared response map.
        clients.entrySet().forEach(
                entry -> HEARTBEAT_SENDER_POOL.submit(new HeartbeatSenderThread(
                        heartbeatRequest, responseStateMap, entry, countDownLatch)));
    }

    @Override
    protected int requestTimeout() {
        // The latch wait in sendRequest is this value plus the configured margin.
        return EtcdParamConfigs.ETCD_PARAMS_CONFIG.getHeartbeatRequestTimeout();
    }
}
