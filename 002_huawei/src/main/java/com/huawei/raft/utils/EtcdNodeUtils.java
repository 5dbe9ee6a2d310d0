/*
 * Walks an etcd node tree and formats nodes as text. findAllToExpireNodes goes breadth-first to a
 * configured depth and collects leaf nodes that have a TTL. dfsAllNodes goes depth-first with no
 * limit and records each node's distance from the root. The two string helpers turn a TTL or a
 * node into readable text.
 */
package com.huawei.raft.utils;

import com.huawei.aamonitor.client.NodeLayerTuple;
import com.huawei.aamonitor.server.config.EtcdParamConfigs;
import com.huawei.raft.bean.etcdbean.EtcdNode;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 几个通用的静态方法，用于解决繁琐的etcd Tree操作相关问题
 */
public final class EtcdNodeUtils {
    /**
     * Milliseconds per second, used to turn a TTL in seconds into a Date offset.
     */
    private static final long MILLI = 1000L;

    private EtcdNodeUtils() {
    }

    /**
     * 广度优先遍历
     * 查找所有还有 TTL 需要操作的key
     *
     * @param rootNode 用于递归的头结点
     * @return 待续命/取消的key数组
     */
    public static List<EtcdNode> findAllToExpireNodes(EtcdNode rootNode) {
        List<EtcdNode> toBeWatchedNodes = new CopyOnWriteArrayList<>();
        Queue<EtcdNode> nodeQueue = new LinkedList<>();
        nodeQueue.add(rootNode);
        int maxTreeSearchDepth = EtcdParamConfigs.ETCD_PARAMS_CONFIG.getMaxTreeSearchDepth();
        // Each outer pass handles exactly one layer, with the root as layer 0. With a depth of 2,
        // the root and its children are examined, while grandchildren are queued but never read.
        for (int numLayer = 0; numLayer < maxTreeSearchDepth && !nodeQueue.isEmpty(); numLayer++) {
            int lenQueue = nodeQueue.size();
            for (int i = 0; i < lenQueue; i++) {
                EtcdNode thisNode = nodeQueue.poll();
                // LinkedList accepts null entries, so a null child in a node list is skipped here.
                if (thisNode == null) {
                    continue;
                }
                // Directories are only expanded, never collected; a leaf is kept only if its TTL
                // is non-null.
                if (thisNode.isDir()) {
                    if (thisNode.getNodes() != null) {
                        nodeQueue.addAll(thisNode.getNodes());
                    }
                } else if (thisNode.getTtl() != null) {
                    toBeWatchedNodes.add(thisNode);
                }
            }
        }
        return toBeWatchedNodes;
    }

    /**
     * 遍历所有可到达节点
     *
     * @param rootNode 根节点
     * @return 以各节点为key，到根节点距离为value的Map
     */
    public static Map<EtcdNode, Integer> dfsAllNodes(EtcdNode rootNode) {
        // LinkedHashMap keeps the order in which nodes were popped; a node reached twice keeps the
        // depth of its last visit.
        Map<EtcdNode, Integer> spaceMap = new LinkedHashMap<>();
        Stack<NodeLayerTuple> nodeStack = new Stack<>();
        nodeStack.add(new NodeLayerTuple(rootNode, 0));

        while (!nodeStack.isEmpty()) {
            NodeLayerTuple nodeLayerTuple = nodeStack.pop();
            EtcdNode thisNode = nodeLayerTuple.getEtcdNode();
            Integer layerNum = nodeLayerTuple.getLayerNum();
            spaceMap.put(thisNode, layerNum);
            List<EtcdNode> nextNodes = thisNode.getNodes();
            if (nextNodes == null) {
                continue;
            }
            // Children are pushed in list order, so the last child is popped and visited first.
            nextNodes.stream()
                    .map(nextNode -> new NodeLayerTuple(nextNode, layerNum + 1))
                    .forEach(nodeStack::push);

        }
        return spaceMap;
    }

    /**
     * 将剩余秒数转换为明确日期
     *
     * @param ttl 剩余ttl
     */
    public static String loadTtl(Integer ttl) {
        // ttl is unboxed to int and multiplied by a long, so the product is computed in long; a
        // ttl of 30 gives the date 30000 ms from now.
        return ttl == null ? null : new Date(ttl * MILLI + new Date().getTime()).toString();
    }

    /**
     * 查找唯一一条记录/纯文本
     *
     * @param etcdNode 目标对象
     * @return 查找结果的单行文本
     */
    public static String toSingleString(EtcdNode etcdNode) {
        // Only the last element produced for the key is kept, with a slash added in front.
        String[] allLayerKeys = StringPureUtils.trimFirstAndLastChar(etcdNode.getKey(), '/');
        String pureKey = "/" + allLayerKeys[allLayerKeys.length - 1];
        String specificInfo = ", value='" + etcdNode.getValue() + '\'' +
                ", expiration='" + etcdNode.getExpiration() + '\'' +
                ", ttl='" + etcdNode.getTtl() + '\'' +
                ", freshDate='" + new Date(etcdNode.getFreshDate()) + '\'' +
                ", modifiedIndex='" + etcdNode.getModifiedIndex() + '\'' +
                ", createdIndex='" + etcdNode.getCreatedIndex() + '\'';
        // Directory nodes print only that key; leaves also append value, expiration, TTL, fresh
        // date and indexes.
        return pureKey + (etcdNode.isDir() ? "" : specificInfo);
    }

}
