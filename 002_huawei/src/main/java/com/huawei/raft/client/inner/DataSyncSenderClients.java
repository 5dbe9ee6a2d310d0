/*
 * Sends one data log to the cluster targets in parallel through a shared pool, skipping targets
 * whose heartbeat is not good. The inherited sendRequest then waits on the latch and counts the
 * accepted responses. Each sender task gets the log, the shared response map, its own client entry
 * and the latch.
 */
package com.huawei.raft.client.inner;

import com.huawei.aamonitor.server.config.EtcdParamConfigs;
import com.huawei.raft.bean.message.request.DataLog;
import com.huawei.raft.bean.message.response.DataSyncResponse;
import com.huawei.raft.client.affairthreads.DataSyncSenderThread;
import com.huawei.raft.client.affairthreads.SenderThread;
import com.huawei.raft.client.clientutils.ArbiterBlockSocketClient;
import com.huawei.raft.thread.HaMonitorExecutorServiceUtil;
import com.huawei.raft.thread.abortpolicyparams.AbortPoolParamsSmall;

import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Data synchronization client management.
 */
public class DataSyncSenderClients extends ClusterClients<DataLog, DataSyncResponse> {
    /**
     * Data synchronization sender thread pool
     */
    private static final ThreadPoolExecutor DATA_SYNC_SENDER_POOL =
            HaMonitorExecutorServiceUtil.getThreadPoolByName(new AbortPoolParamsSmall(
                    DataSyncSenderThread.class.getSimpleName()));

    public DataSyncSenderClients(Map<String, ArbiterBlockSocketClient<DataSyncResponse>> clients) {
        super(clients);
    }

    @Override
    protected void submitInThreadPool(DataLog dataLog) {
        /** Only targets whose heartbeat is good receive the data */
        clients.entrySet().forEach(entry -> {
            if (SenderThread.findHeartbeatGood(entry.getKey())) {
                DATA_SYNC_SENDER_POOL.submit(new DataSyncSenderThread(
                        dataLog, responseStateMap, entry, countDownLatch));
            } else {
                // A skipped target must still count the latch down, because the latch was sized to
                // all clients; without this, sendRequest would sit out the full timeout plus
                // margin. Skipped targets add no response entry, so they never count as accepted.
                countDownLatch.countDown();
            }
        });
    }

    @Override
    protected int requestTimeout() {
        // sendRequest waits this value plus the configured latch margin.
        return EtcdParamConfigs.ETCD_PARAMS_CONFIG.getDatasyncRequestTimeout();
    }
}
