/*
 * Immutable pair of an etcd node and an integer layer number, set once in the constructor and read
 * through getters.
 */
package com.huawei.aamonitor.client;

import com.huawei.raft.bean.etcdbean.EtcdNode;

public class NodeLayerTuple {
    private final EtcdNode etcdNode;

    private final Integer layerNum;

    public EtcdNode getEtcdNode() {
        return etcdNode;
    }

    public Integer getLayerNum() {
        return layerNum;
    }

    public NodeLayerTuple(EtcdNode etcdNode, Integer layerNum) {
        this.etcdNode = etcdNode;
        this.layerNum = layerNum;
    }
}
