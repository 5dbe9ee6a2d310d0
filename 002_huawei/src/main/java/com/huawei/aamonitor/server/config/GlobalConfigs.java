/*
 * Enum singleton that ensures the "/monitor" directory exists in etcd and exposes heartbeat rate
 * and retry values fixed to AAMConst defaults.
 */
package com.huawei.aamonitor.server.config;

import com.huawei.aamonitor.util.consts.AAMConst;
import com.huawei.aamonitor.util.etcd.AAMEtcdClient;
import com.huawei.aamonitor.util.log.LogbackUtil;
import com.huawei.raft.bean.etcdbean.exception.EtcdException;

import org.apache.logging.log4j.Logger;

public enum GlobalConfigs {
    INSTANCE;
    private static final Logger LOG = LogbackUtil.getInstance();

    /**
     * Both values are final with no setter, so every read returns the constant.
     */
    private final int heartbeatRate = AAMConst.DEFAULT_HEARTBEAT_RATE;

    private final int heartbeatRetry = AAMConst.DEFAULT_HEARTBEAT_RETRY;

    /**
     * Returns true when the directory already existed or was created; an EtcdException from either
     * call is logged and yields false instead of propagating.
     */
    public boolean init() {
        boolean success = false;
        try {
            if (!AAMEtcdClient.INSTANCE.dirExist("/monitor")) {
                AAMEtcdClient.INSTANCE.createDir("/monitor");
            }
            success = true;
        } catch (EtcdException e) {
            LOG.error("ETCD global config read failed in handle with error {}.", e.toString());
        }
        return success;
    }

    public int getHeartbeatRate() {
        return heartbeatRate;
    }

    public int getHeartbeatRetry() {
        return heartbeatRetry;
    }
}
