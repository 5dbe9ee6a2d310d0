/*
 * Starts and stops a fixed list of service singletons in one place. The first init call fills
 * serviceMap from the enable flags in EtcdParamConfigs.ETCD_PARAMS_CONFIG, and then each enabled
 * service is initialized; stop stops every registered service. Both methods run under a lock on
 * the class object.
 */
package com.huawei.raft.server.core.service.impl;

import com.huawei.aamonitor.server.config.EtcdParamConfigs;
import com.huawei.raft.config.EtcdParams;
import com.huawei.raft.server.core.service.InitStoppableService;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Initializes and stops the configured services.
 */
public enum ServicesInitializer implements InitStoppableService {
    /**
     * singleton instance
     */
    INSTANCE;

    /**
     * LinkedHashMap keeps insertion order, so services are initialized and stopped in the order
     * subscribeServices adds them.
     */
    private final Map<InitStoppableService, Boolean> serviceMap = new LinkedHashMap<>();

    @Override
    public void init() {
        synchronized (ServicesInitializer.class) {
            // Registration happens only once; later init calls reuse the same map and flags
            // instead of reading the configuration again.
            if (serviceMap.isEmpty()) {
                subscribeServices();
            }
            serviceMap.entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey)
                .forEach(InitStoppableService::init);
        }
    }

    private void subscribeServices() {
        EtcdParams etcdParamsConfig = EtcdParamConfigs.ETCD_PARAMS_CONFIG;
        serviceMap.put(DataHandleServiceImpl.INSTANCE, etcdParamsConfig.isEnableDataHandleService());
        serviceMap.put(HeartbeatSenderServiceImpl.INSTANCE, etcdParamsConfig.isEnableHeartbeatSenderService());
        serviceMap.put(WatchServiceImpl.INSTANCE, etcdParamsConfig.isEnableWatchService());
        serviceMap.put(PersistenceServiceImpl.INSTANCE, etcdParamsConfig.isEnablePersistenceService());
        serviceMap.put(DrStatusServiceImpl.INSTANCE, etcdParamsConfig.isEnableDrStatusService());
        serviceMap.put(DataSyncServiceImpl.INSTANCE, etcdParamsConfig.isEnableDataSyncService());
        // The matrix logger is registered with a fixed true flag, so it is initialized on every
        // init whatever the configuration says.
        serviceMap.put(RaftMatrixServiceImpl.INSTANCE, true);
    }

    @Override
    public void stop() {
        synchronized (ServicesInitializer.class) {
            // Stops every registered service, including those whose flag was false and that were
            // never initialized.
            serviceMap.keySet().forEach(InitStoppableService::stop);
        }
    }

    /**
     * get services status map
     *
     * @return services map
     */
    public Map<InitStoppableService, Boolean> getServiceMap() {
        return serviceMap;
    }
}
