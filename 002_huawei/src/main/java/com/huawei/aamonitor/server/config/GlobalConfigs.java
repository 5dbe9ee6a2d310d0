package com.huawei.aamonitor.server.config;

import com.huawei.aamonitor.util.etcd.AAMEtcdClient;
import com.huawei.aamonitor.util.log.LogbackUtil;
import com.huawei.raft.bean.etcdbean.exception.EtcdException;

import org.apache.logging.log4j.Logger;

public enum GlobalConfigs {
    INSTANCE;
    private static final Logger LOG = LogbackUtil.getInstance();

    private final int heartbeatRate = 10;

    private final int heartbeatRetry = 3;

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
