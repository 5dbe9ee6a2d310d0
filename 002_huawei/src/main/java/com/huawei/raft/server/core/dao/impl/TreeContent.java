/*
 * Keeps an in-memory tree of keys and dirs under one root dir node and runs the store operations
 * on it. Reads, puts, compare-and-swap and dir creation hand the path work to TreeHandler, while
 * the deletes walk the path segments here. A static counter, shared by every instance, gives the
 * modified and created indexes for each node made here or in TreeHandler. The whole tree is
 * encoded and decoded through the root node alone. Member listing reads the cluster config held by
 * RaftManager.INSTANCE, not the tree.
 */
package com.huawei.raft.server.core.dao.impl;

import com.huawei.raft.RaftManager;
import com.huawei.raft.bean.etcdbean.EtcdMember;
import com.huawei.raft.bean.etcdbean.EtcdMembers;
import com.huawei.raft.bean.etcdbean.EtcdNode;
import com.huawei.raft.bean.etcdbean.exception.EtcdErrorCode;
import com.huawei.raft.bean.etcdbean.exception.EtcdException;
import com.huawei.raft.bean.message.request.DataLog;
import com.huawei.raft.config.ClusterConfig;
import com.huawei.raft.serialization.DRSerializable;
import com.huawei.raft.server.core.dao.AbstractTreeContentDAO;
import com.huawei.raft.server.core.service.bean.DataEntry;
import com.huawei.raft.utils.EtcdNodeUtils;
import com.huawei.raft.utils.StringPureUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * database，底层的相关操作
 *
 */
public class TreeContent implements AbstractTreeContentDAO, DRSerializable {

    /**
     * 序列化id
     */
    private static final long serialVersionUID = 8093350399842401593L;
    private static final Logger LOGGER = LoggerFactory.getLogger(TreeContent.class);

    /**
     * global index shared by all nodes, incremented on each use
     */
    private static final AtomicLong GLOBAL_INDEX = new AtomicLong(0);

    /**
     * get global index and advance it
     *
     * @return index
     */
    public static long generateGlobalIndex() {
        // getAndAdd returns the value before the increment: with the counter at 5, this caller
        // gets 5 and the next caller gets 6.
        return GLOBAL_INDEX.getAndAdd(1);
    }

    /**
     * Returns the live counter, not a snapshot, so callers can read it or change it directly.
     */
    public static AtomicLong getGlobalIndex() {
        return GLOBAL_INDEX;
    }

    /**
     * After a reset to n, the next generateGlobalIndex call returns n.
     */
    public static void resetGlobalIndex(long newIndex) {
        GLOBAL_INDEX.getAndSet(newIndex);
    }

    /**
     * the only trueRootNode
     */
    private final EtcdNode rootNode = EtcdNode.builder("rootNode", GLOBAL_INDEX.get(), GLOBAL_INDEX.get()).dir(true)
            .build();

    /**
     * Plain put mode. Missing parent dirs are created. An existing key is replaced but keeps its
     * created index. A dir at the same path makes the call throw.
     */
    @Override
    public EtcdNode appendKV(String kvString) throws EtcdException {
        return TreeHandler.appendOrCompareAndSwap(rootNode, kvString, true, false, false);
    }

    @Override
    public EtcdNode queryKey(String kString) throws EtcdException {
        // "/" returns the root directly, even though the root is a dir. Any other key is split
        // into layers and walked.
        if ("/".equals(kString)) {
            return rootNode;
        }
        List<EtcdNode> finalLayer = TreeHandler.reachLastLayer(kString, rootNode);
        // Only one non-dir match counts. No match and a dir match both give KEY_NOT_FOUND. A
        // missing or non-dir parent makes reachLastLayer throw before this check.
        if (finalLayer.size() == 1 && !finalLayer.get(0).isDir()) {
            return finalLayer.get(0);
        } else {
            String errorMsg = String.format(Locale.ROOT, "no key exist exception %s", kString);
            LOGGER.warn(errorMsg);
            throw new EtcdException(errorMsg, EtcdErrorCode.KEY_NOT_FOUND);
        }
    }

    @Override
    public EtcdNode queryList(String kString) throws EtcdException {
        List<EtcdNode> finalLayer = TreeHandler.reachLastLayer(kString, rootNode);
        // This is the reverse of queryKey: only one match that is a dir is returned.
        if (finalLayer.size() == 1 && finalLayer.get(0).isDir()) {
            return finalLayer.get(0);
        } else {
            String errorMsg = String.format(Locale.ROOT, "no dir exist exception %s", kString);
            LOGGER.warn(errorMsg);
            throw new EtcdException(errorMsg, EtcdErrorCode.KEY_NOT_FOUND);
        }
    }

    @Override
    public EtcdNode queryListExpiration() {
        // Expired nodes come from DataLog, not from this tree. The returned node only holds them
        // as its child list.
        List<EtcdNode> allExpiredNodes = DataLog.readNewExpireLog();
        EtcdNode tmpNode = new EtcdNode();
        tmpNode.setNodes(allExpiredNodes);
        return tmpNode;
    }

    @Override
    public EtcdNode createOrderKey(String kvString) throws EtcdException {
        // Input that cannot be parsed into a DataEntry is rejected before the tree is touched.
        DataEntry appendEntry = StringPureUtils.parseObject(kvString, DataEntry.class);
        if (appendEntry == null) {
            throw new EtcdException("illegal type convert");
        }
        String dirString = appendEntry.getKey();
        List<EtcdNode> finalLayer = TreeHandler.reachLastLayer(dirString, rootNode);
        if (finalLayer.size() == 1 && finalLayer.get(0).isDir()) {
            EtcdNode finalLayerNode = finalLayer.get(0);
            // One fresh index serves as both the modified and the created index, and it also names
            // the child.
            long index = generateGlobalIndex();
            Integer ttl = appendEntry.getTtl();
            String expiration = EtcdNodeUtils.loadTtl(ttl);
            // The child key is the dir path plus the index padded to 20 digits. For example, dir
            // "/q" and index 42 give "/q/00000000000000000042", so sorting the keys as text keeps
            // creation order.
            EtcdNode newNode = EtcdNode.builder(dirString + "/" + String.format(Locale.ROOT, "%020d", index), index,
                    index).expiration(expiration).value(appendEntry.getValue()).dir(false).ttl(ttl).build();
            finalLayerNode.getNodes().add(newNode);
            return newNode;
        } else {
            throw new EtcdException(String.format(Locale.ROOT, "no dir exist exception %s", dirString));
        }
    }

    @Override
    public boolean delete(String kString) {
        // Every segment but the last must match exactly one child. A miss here returns false
        // instead of throwing.
        String[] layersString = StringPureUtils.allLayerKeys(kString, '/');
        String[] dirLayersString = Arrays.copyOfRange(layersString, 0, layersString.length - 1);

        EtcdNode thisLayerNode = rootNode;
        for (String layerString : dirLayersString) {
            List<EtcdNode> nextLayerNode = thisLayerNode.getNodes().stream()
                    .filter(node -> node.getKey().equals(layerString)).collect(Collectors.toList());
            if (nextLayerNode.size() != 1) {
                return false;
            } else {
                thisLayerNode = nextLayerNode.get(0);
            }
        }

        String keyLayerString = layersString[layersString.length - 1];
        List<EtcdNode> lastLayer = thisLayerNode.getNodes().stream()
                .filter(node -> node.getKey().equals(keyLayerString)).collect(Collectors.toList());
        // Only one matching non-dir node is removed. A dir or a missing key returns false, so dirs
        // have to go through deleteDir.
        if (lastLayer.size() == 1 && !lastLayer.get(0).isDir()) {
            thisLayerNode.getNodes().remove(lastLayer.get(0));
        } else {
            return false;
        }
        return true;
    }

    @Override
    public EtcdNode createDir(String kString) throws EtcdException {
        // The dir entry is sent as a JSON DataEntry with a null value and run in create-dir mode.
        // An existing dir at the path is returned unchanged, and an existing key makes it throw.
        DataEntry dataEntry = new DataEntry(kString, null);
        String jsonString = StringPureUtils.toJsonString(dataEntry);
        EtcdNode lastLayerNode = TreeHandler.appendOrCompareAndSwap(rootNode, jsonString, false, false, true);
        // TreeHandler builds new nodes with dir(false), so the flag is set here, after the node is
        // already linked under its parent. Without this line the new entry would act as a key.
        lastLayerNode.setDir(true);
        return lastLayerNode;
    }

    @Override
    public boolean deleteDir(String kString) throws EtcdException {
        // Non-recursive, so a dir that has children is refused.
        return deleteDir(kString, false);
    }

    @Override
    public boolean deleteDir(String kString, boolean recursive) throws EtcdException {
        String[] layersString = StringPureUtils.allLayerKeys(kString, '/');
        String[] dirLayersString = Arrays.copyOfRange(layersString, 0, layersString.length - 1);

        EtcdNode thisLayerNode = rootNode;
        for (String layerString : dirLayersString) {
            List<EtcdNode> nextLayerNode = thisLayerNode.getNodes().stream()
                    .filter(node -> node.getKey().equals(layerString)).collect(Collectors.toList());
            if (nextLayerNode.size() != 1) {
                // Unlike delete, every failure in this method throws instead of returning false.
                throw new EtcdException("deleteDir while target dir doesn't exist");
            } else {
                thisLayerNode = nextLayerNode.get(0);
            }
        }

        String keyLayerString = layersString[layersString.length - 1];
        List<EtcdNode> lastLayer = thisLayerNode.getNodes().stream()
                .filter(node -> node.getKey().equals(keyLayerString)).collect(Collectors.toList());
        if (lastLayer.size() == 1 && lastLayer.get(0).isDir()) {
            // For example, with "/a/b" present, deleteDir("/a") throws, while deleteDir("/a",
            // true) removes "/a" and its whole subtree in one step.
            if (lastLayer.get(0).getNodes().size() > 0 && !recursive) {
                throw new EtcdException("deleteDir while target dir is not empty");
            }
            thisLayerNode.getNodes().remove(lastLayer.get(0));
        } else {
            throw new EtcdException("deleteDir while target dir doesn't exist or is a key.");
        }
        return true;
    }

    @Override
    public EtcdNode compareAndSwap(String kvString, boolean prevExist) throws EtcdException {
        // If prevExist is true, an existing key must be there; it is replaced and keeps its
        // created index. If false, nothing at all, key or dir, may exist at the path.
        return TreeHandler.appendOrCompareAndSwap(rootNode, kvString, false, prevExist, false);
    }

    @Override
    public EtcdMembers listMembers() throws EtcdException {
        ClusterConfig clusterConfig = RaftManager.INSTANCE.getClusterConfig();
        // Without a cluster config there is nothing to list, so the call fails with code 400.
        if (clusterConfig == null) {
            throw new EtcdException("Etcd is not initialized", 400);
        }
        // Each configured node becomes one member. Its id is passed twice, and it gets one URL
        // built from the outer port and one from the common port.
        List<EtcdMember> etcdMemberList = clusterConfig.getIpCluster().stream().map(nodeInfo -> {
            return new EtcdMember(nodeInfo.getId(), nodeInfo.getId(),
                    Collections.singletonList(StringPureUtils.ipToUrl(nodeInfo.getIp(), clusterConfig.getOuterPort())),
                    Collections.singletonList(StringPureUtils.ipToUrl(nodeInfo.getIp(), clusterConfig.getCommonPort())));
        }).collect(Collectors.toList());
        return new EtcdMembers(etcdMemberList);
    }

    @Override
    public String toString() {
        return "TreeContent{" + "rootNode=" + rootNode + '}';
    }

    @Override
    public byte[] encode() throws IOException {
        // Only the root is encoded, so the snapshot holds the tree but not GLOBAL_INDEX.
        return rootNode.encode();
    }

    @Override
    public void decode(byte[] data) throws IOException {
        // rootNode is final, so decoding has to load the state into the existing root object;
        // holders of getRootNode then see the restored tree.
        rootNode.decode(data);
    }

    /**
     * Gives out the live root, so changes made through it skip every check in this class.
     */
    public EtcdNode getRootNode() {
        return rootNode;
    }
}
