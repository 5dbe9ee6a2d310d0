package com.huawei.raft.client.affairthreads;

import com.huawei.aamonitor.server.config.EtcdParamConfigs;
import com.huawei.raft.bean.ResponseState;
import com.huawei.raft.bean.message.request.DataLog;
import com.huawei.raft.bean.message.response.DataSyncResponse;
import com.huawei.raft.client.clientutils.ArbiterBlockSocketClient;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Sends one data log to one arbiter and records the reply. It passes false, so data-sync results
 * never change the shared heartbeat health map.
 */
public class DataSyncSenderThread extends SenderThread<DataLog, DataSyncResponse> {

    /**
     * constructer of datasync message sender.
     *
     * @param dataLog          dataSyncRequest for send
     * @param responseStateMap response will note down in map
     * @param entry            entry value
     * @param countDownLatch   countdownLatch
     */
    public DataSyncSenderThread(DataLog dataLog, Map<String, ResponseState> responseStateMap,
            Map.Entry<String, ArbiterBlockSocketClient<DataSyncResponse>> entry, CountDownLatch countDownLatch) {
        super(dataLog, responseStateMap, entry, countDownLatch, false);
    }

    @Override
    protected int timeout() {
        return EtcdParamConfigs.ETCD_PARAMS_CONFIG.getDatasyncRequestTimeout();
    }

}
