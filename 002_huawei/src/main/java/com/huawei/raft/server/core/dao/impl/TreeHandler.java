package com.huawei.raft.server.core.dao.impl;

import com.huawei.raft.bean.etcdbean.EtcdNode;
import com.huawei.raft.bean.etcdbean.exception.EtcdErrorCode;
import com.huawei.raft.bean.etcdbean.exception.EtcdException;
import com.huawei.raft.server.core.service.bean.DataEntry;
import com.huawei.raft.server.core.service.impl.WatchServiceImpl;
import com.huawei.raft.utils.EtcdNodeUtils;
import com.huawei.raft.utils.StringPureUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * treeHandle tool
 *
 */
public final class TreeHandler {
    private TreeHandler() {
    }

    /**
     * put, compare-and-swap or create dir, creating missing parent dirs on the way
     *
     * @param rootNode real root
     * @param kvString k v json
     * @param isAppend plain put mode
     * @param prevExist in compare-and-swap mode, whether the key must already exist
     * @param isCreateDir create dir mode
     * @return newest node
     * @throws EtcdException 业务异常
     */
    public static EtcdNode appendOrCompareAndSwap(EtcdNode rootNode, String kvString, boolean isAppend,
            boolean prevExist, boolean isCreateDir) throws EtcdException {
        DataEntry appendEntry = StringPureUtils.parseObject(kvString, DataEntry.class);
        if (appendEntry == null) {
            throw new EtcdException("illegal type convert");
        }
        String[] layersString = StringPureUtils.allLayerKeys(appendEntry.getKey(), '/');
        String[] dirLayersString = Arrays.copyOfRange(layersString, 0, layersString.length - 1);
        String keyLayerString = layersString[layersString.length - 1];

        // Missing parent dirs are created before the mode checks below, so they stay even when the
        // call then throws.
        EtcdNode lastButOneLayerNode = reachLastLayerCreate(dirLayersString, rootNode);

        List<EtcdNode> lastLayerNodes = lastButOneLayerNode.getNodes().stream()
                .filter(node -> node.getKey().equals(keyLayerString)).collect(Collectors.toList());
        // Compare-and-swap mode applies when neither the put flag nor the create-dir flag is set.
        if (!isAppend && !isCreateDir) {
            if (prevExist) {
                // With prevExist, a dir of that name counts as absent and the call throws.
                if (!lastLayerNodes.isEmpty() && !lastLayerNodes.get(0).isDir()) {
                    long createdIndex = lastLayerNodes.get(0).getCreatedIndex();
                    // The old key is replaced, not edited. The new node keeps the old createdIndex
                    // and takes a fresh index.
                    lastButOneLayerNode.getNodes().remove(lastLayerNodes.get(0));
                    return addNewNodeToLastLayerPreExist(appendEntry, keyLayerString, lastButOneLayerNode, createdIndex);
                } else {
                    throw new EtcdException("[compareAndSwap]key doesn't exist while preExist is true.");
                }
            } else {
                // With prevExist false, any node of that name fails the call, whether key or dir.
                if (!lastLayerNodes.isEmpty()) {
                    throw new EtcdException("[compareAndSwap]key exists while preExist is false.");
                } else {
                    return addNewNodeToLastLayer(appendEntry, keyLayerString, lastButOneLayerNode, false);
                }
            }
        } else {
            if (lastLayerNodes.isEmpty()) {
                return addNewNodeToLastLayer(appendEntry, keyLayerString, lastButOneLayerNode, isCreateDir);
            } else {
                EtcdNode preExistingNode = lastLayerNodes.get(0);
                if (isCreateDir && !preExistingNode.isDir()) {
                    throw new EtcdException("creating dir while it's originally a key.");
                }
                if (preExistingNode.isDir()) {
                    if (isCreateDir) {
                        // Creating a dir that already exists returns the existing node unchanged,
                        // without using an index.
                        return preExistingNode;
                    }
                    throw new EtcdException("putting value while it's originally a dir.");
                }

                // A put over an existing key keeps its createdIndex. Only the other index
                // advances.
                long createdIndex = preExistingNode.getCreatedIndex();
                lastButOneLayerNode.getNodes().remove(preExistingNode);
                return addNewNodeToLastLayerPreExist(appendEntry, keyLayerString, lastButOneLayerNode, createdIndex);
            }
        }
    }

    /**
     * add new node to last layer
     * @param appendEntry append node entry
     * @param keyLayerString k in this layer
     * @param lastButOneLayerNode last but one node
     * @param isCreateDir should create dir node
     * @return newest node
     */
    public static EtcdNode addNewNodeToLastLayer(DataEntry appendEntry, String keyLayerString,
            EtcdNode lastButOneLayerNode, boolean isCreateDir) {
        // A brand-new node gets the same value for both indexes.
        long index = TreeContent.generateGlobalIndex();
        Integer ttl = appendEntry.getTtl();
        String expiration = EtcdNodeUtils.loadTtl(ttl);
        EtcdNode finalNode = EtcdNode.builder(keyLayerString, index, index).expiration(expiration)
                .value(appendEntry.getValue()).dir(false).ttl(ttl).build();
        lastButOneLayerNode.getNodes().add(finalNode);
        // Dir nodes never get an expire watch.
        if (isCreateDir) {
            return finalNode;
        }
        // Only keys with a ttl are registered for expiry.
        if (appendEntry.getTtl() != null) {
            watchMonitorExpireHandle(finalNode);
        }
        return finalNode;
    }

    /**
     * add new node to last layer with old node in compare exist mode
     * @param appendEntry append node entry
     * @param keyLayerString k in this layer
     * @param lastButOneLayerNode last but one node
     * @param createdIndex old node's index
     * @return newest node
     */
    public static EtcdNode addNewNodeToLastLayerPreExist(DataEntry appendEntry, String keyLayerString,
            EtcdNode lastButOneLayerNode, long createdIndex) {
        Integer ttl = appendEntry.getTtl();
        String expiration = EtcdNodeUtils.loadTtl(ttl);
        // The second index is fresh and the third carries the old createdIndex.
        EtcdNode finalNode = EtcdNode.builder(keyLayerString, TreeContent.generateGlobalIndex(), createdIndex)
                .expiration(expiration).value(appendEntry.getValue()).dir(false).ttl(ttl).build();
        lastButOneLayerNode.getNodes().add(finalNode);
        if (appendEntry.getTtl() != null) {
            watchMonitorExpireHandle(finalNode);
        }
        return finalNode;
    }

    /**
     * create to the last layer
     *
     * @param dirLayersString every layer's string
     * @param rootNode real root
     * @return the last exist node
     * @throws EtcdException 业务异常
     */
    public static EtcdNode reachLastLayerCreate(String[] dirLayersString, EtcdNode rootNode) throws EtcdException {
        EtcdNode thisLayerNode = rootNode;
        for (String layerString : dirLayersString) {
            List<EtcdNode> nextLayerNode = thisLayerNode.getNodes().stream()
                    .filter(node -> node.getKey().equals(layerString)).collect(Collectors.toList());
            // Each missing dir takes its own global index. Putting /a/b/c into an empty tree uses
            // three indexes: a, b, then c.
            if (nextLayerNode.isEmpty()) {
                long index = TreeContent.generateGlobalIndex();
                EtcdNode newNextLayerNode = EtcdNode.builder(layerString, index, index).dir(true).build();
                thisLayerNode.getNodes().add(newNextLayerNode);
                thisLayerNode = newNextLayerNode;
            } else {
                // Where a dir is expected, an existing key with that name makes this throw.
                thisLayerNode = validThisLayerResult(nextLayerNode);
            }
        }
        return thisLayerNode;
    }

    /**
     * read
     *
     * @param kString key
     * @param rootNode real root
     * @return the nodes matching the key in the last layer
     * @throws EtcdException 业务异常
     */
    public static List<EtcdNode> reachLastLayer(String kString, EtcdNode rootNode) throws EtcdException {
        String[] layersString = StringPureUtils.allLayerKeys(kString, '/');
        String[] dirLayersString = Arrays.copyOfRange(layersString, 0, layersString.length - 1);

        EtcdNode thisLayerNode = rootNode;
        for (String layerString : dirLayersString) {
            List<EtcdNode> nextLayerNode = thisLayerNode.getNodes().stream()
                    .filter(node -> node.getKey().equals(layerString)).collect(Collectors.toList());
            // The read path never creates anything. A missing dir gives KEY_NOT_FOUND.
            if (nextLayerNode.isEmpty()) {
                throw new EtcdException(String.format(Locale.ROOT, "no dir exist exception %s", kString),
                        EtcdErrorCode.KEY_NOT_FOUND);
            } else {
                thisLayerNode = validThisLayerResult(nextLayerNode);
            }
        }

        String keyLayerString = layersString[layersString.length - 1];
        // This may return an empty list. The caller decides what zero or a dir match means.
        return thisLayerNode.getNodes().stream().filter(node -> node.getKey().equals(keyLayerString))
                .collect(Collectors.toList());
    }

    /**
     * here only return one, since it's already handled
     *
     * @param nextLayerNode next layer node result
     * @return result
     * @throws EtcdException 业务异常
     */
    private static EtcdNode validThisLayerResult(List<EtcdNode> nextLayerNode) throws EtcdException {
        // Two nodes with the same name in one dir are treated as a broken tree. Callers pass only
        // non-empty lists.
        if (nextLayerNode.size() > 1) {
            throw new EtcdException(String.format(Locale.ROOT, "database error!!double existence of dir %s",
                    nextLayerNode.get(0).getKey()));
        }

        if (nextLayerNode.get(0).isDir()) {
            return nextLayerNode.get(0);
        } else {
            throw new EtcdException(String.format(Locale.ROOT, "existence of key %s", nextLayerNode.get(0).getKey()));
        }
    }

    private static void watchMonitorExpireHandle(EtcdNode finalNode) {
        // The node is handed to the shared watch service for ttl expiry.
        WatchServiceImpl.INSTANCE.addExpireWatch(finalNode);
    }
}
