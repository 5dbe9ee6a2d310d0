/*
 * Reads cluster settings and turns them into node IDs, addresses and ports. Node lists built from
 * URL strings take their IDs from the sorted order of the distinct addresses, so the same inputs
 * always produce the same IDs. The host part is cut out of bracketed IPv6, bare IPv6 and host:port
 * forms.
 */
package com.huawei.raft.utils;

import com.huawei.aamonitor.server.config.LocalConfigs;
import com.huawei.raft.config.ClusterConfig;
import com.huawei.raft.config.NodeInfo;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LoadInfoUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(LoadInfoUtils.class);

    private LoadInfoUtils() {
    }

    public static ClusterConfig loadClusterConfig() {
        return LocalConfigs.pureInit();
    }

    /**
     * 从传入的 clusterConfig 节点列表中，找到与 localIp 相匹配的node，得到对应的id
     *
     * @return localId
     */
    public static String loadLocalId(ClusterConfig clusterConfig) {
        // The first node whose IP equals the local IP wins; if none matches, an
        // UnsupportedOperationException is thrown instead of returning null.
        for (NodeInfo nodeInfo : clusterConfig.getIpCluster()) {
            if (nodeInfo.getIp().equals(clusterConfig.getLocalIp())) {
                LOGGER.info("localId from property is set as [{}].", nodeInfo.getId());
                return nodeInfo.getId();
            }
        }
        LOGGER.error("failed to get local id from localIp: [{}]", clusterConfig.getLocalIp());
        throw new UnsupportedOperationException("load localId failed.");
    }

    /**
     * 从 ClusterConfig 中正确读取有关集群的信息
     *
     * @return 制作的clusterInfo Map
     */
    public static ConcurrentHashMap<String, String> loadClusterInfo(ClusterConfig clusterConfig) {
        ConcurrentHashMap<String, String> clusterInfos = new ConcurrentHashMap<>();
        List<NodeInfo> ipCluster = clusterConfig.getIpCluster();
        // Entries are keyed by node ID; a repeated ID keeps the IP of the last entry.
        ipCluster.forEach(nodeInfo -> {
            clusterInfos.put(nodeInfo.getId(), nodeInfo.getIp());
        });
        LOGGER.info("clusterInfos is well set as :[{}]", ipCluster);
        return clusterInfos;
    }

    public static int loadCommonPort(ClusterConfig clusterConfig) {
        int commonPort = clusterConfig.getCommonPort();
        LOGGER.info("commonPort is set as [{}]", commonPort);
        return commonPort;
    }

    public static int loadOuterPort(ClusterConfig clusterConfig) {
        int outerPort = clusterConfig.getOuterPort();
        LOGGER.info("outerPort is set as [{}]", outerPort);
        return outerPort;
    }

    // 生成对应的 list<NodeInfo>
    public static List<NodeInfo> loadIpsFromStrings(String... urls) {
        String[] allUrls = StringPureUtils.trimFirstAndLastChar(Arrays.stream(urls)
                .reduce("", (urlA, urlB) -> urlA.concat(",")
                        .concat(urlB)), ',');
        return loadNodeInfosFromUrls(allUrls);
    }

    public static List<NodeInfo> loadNodeInfosFromUrls(String[] allUrls) {
        List<String> sorted = Arrays.stream(allUrls)
                .map(LoadInfoUtils::getRealIPFromIPPortFormat)
                .distinct()
                .sorted()
                .collect(Collectors.toList());
        return IntStream.range(0, sorted.size())
                .mapToObj(index -> urlToNodeInfo(sorted.get(index), index))
                .collect(Collectors.toList());
    }

    private static NodeInfo urlToNodeInfo(String ip, int index) {
        return new NodeInfo(String.valueOf(index), ip);
    }

    public static String getRealIPFromIPPortFormat(String ipAndPort) {
        // Bracketed IPv6 such as "[::1]:8080" returns the text inside the brackets, "::1".
        if (ipAndPort.startsWith("[")) {
            return ipAndPort.substring(ipAndPort.indexOf('[') + 1, ipAndPort.indexOf(']'));
        }
        // More than one colon without brackets is read as IPv6 with a trailing port and cut at the
        // last colon, so "fe80::1:8080" gives "fe80::1".
        if (ipAndPort.indexOf(':') != ipAndPort.lastIndexOf(':')) {
            return ipAndPort.substring(0, ipAndPort.lastIndexOf(':'));
        }
        return ipAndPort.trim().split(":")[0];
    }

    public static String getPortFromIpPortFormat(String ipAndPort) {
        // Takes the text after the last colon; with no colon, lastIndexOf gives -1 and the whole
        // string is returned.
        return ipAndPort.substring(ipAndPort.lastIndexOf(':') + 1);
    }
}
