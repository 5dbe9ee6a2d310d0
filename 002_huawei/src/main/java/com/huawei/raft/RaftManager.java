/*
 * Holds the single node-wide cluster runtime and builds it lazily. The first call to
 * loadLocalContext, which the startup main method makes, loads the cluster configuration,
 * membership, local id and two ports. It then creates the LocalContext, starts the inner and outer
 * socket servers and initialises the context. Later calls return the same LocalContext, and the
 * kept cluster configuration stays readable afterwards.
 */
package com.huawei.raft;

import com.huawei.aamonitor.server.config.EtcdParamConfigs;
import com.huawei.controller.dr.core.raft.bean.message.RaftRequest;
import com.huawei.raft.config.ClusterConfig;
import com.huawei.raft.server.ArbiterNioSocketServer;
import com.huawei.raft.server.ArbiterOuterServerSocketInitializer;
import com.huawei.raft.server.ArbiterServerSocketInitializer;
import com.huawei.raft.server.context.LocalContext;
import com.huawei.raft.utils.LoadInfoUtils;

import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 集群运行管理入口类
 */
public enum RaftManager {
    /**
     * 单例
     */
    INSTANCE;

    private static final Logger LOGGER = LoggerFactory.getLogger(RaftManager.class);

    private LocalContext localContext;

    private ClusterConfig clusterConfig;

    /**
     * Order matters here. EtcdParamConfigs.init runs before launchServers, which reads worker
     * thread counts from EtcdParamConfigs.ETCD_PARAMS_CONFIG. The LocalContext is assigned before
     * the servers start and is initialised only after both have been started.
     */
    private void init() {
        LOGGER.info("start to init cluster info for server.");
        clusterConfig = LoadInfoUtils.loadClusterConfig();
        ConcurrentHashMap<String, String> clusterInfos = LoadInfoUtils.loadClusterInfo(clusterConfig);
        EtcdParamConfigs.init();
        String localId = LoadInfoUtils.loadLocalId(clusterConfig);
        int commonPort = LoadInfoUtils.loadCommonPort(clusterConfig);
        int outerPort = LoadInfoUtils.loadOuterPort(clusterConfig);
        LOGGER.info("init cluster info complete for server.");

        this.localContext = new LocalContext(localId, commonPort, outerPort, clusterInfos);
        launchServers(clusterConfig.getLocalIp(), commonPort, outerPort);
        initLocalContext();
    }

    /**
     * Starts two servers on the same local IP, each sized by its own configured worker count. One
     * listens on the common port with the inner initializer and the other on the outer port with
     * the outer initializer.
     */
    private void launchServers(String localIp, int commonPort, int outerPort) {
        int innerWorkerSize = EtcdParamConfigs.ETCD_PARAMS_CONFIG.getInnerServerWorkerSize();
        int outerWorkerSize = EtcdParamConfigs.ETCD_PARAMS_CONFIG.getOuterServerWorkerSize();
        ArbiterNioSocketServer arbiterInnerNioSocketServer = new ArbiterNioSocketServer(localIp, commonPort,
                innerWorkerSize, new ArbiterServerSocketInitializer());
        arbiterInnerNioSocketServer.start();
        ArbiterNioSocketServer arbiterOuterNioSocketServer = new ArbiterNioSocketServer(localIp, outerPort,
                outerWorkerSize, new ArbiterOuterServerSocketInitializer());
        arbiterOuterNioSocketServer.start();
    }

    private void initLocalContext() {
        localContext.init();
    }

    /**
     * 获取本地内容
     *
     * @return 本地内容
     */
    public LocalContext loadLocalContext() {
        if (localContext == null) {
            synchronized (RaftRequest.class) {
                if (localContext == null) {
                    init();
                }
            }
        }
        return localContext;
    }

    /**
     * 获取集群配置
     *
     * @return 集群配置
     */
    public ClusterConfig getClusterConfig() {
        // Stays null until the first loadLocalContext call has run init.
        return clusterConfig;
    }
}
