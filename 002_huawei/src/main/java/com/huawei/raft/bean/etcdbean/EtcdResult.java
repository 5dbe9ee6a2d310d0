/*
 * Bundles a response header, an action name, the previous node and the current node, and converts
 * the four to and from the custom binary format. encode writes the nested header and nodes as
 * embedded messages around the action string. decode reads them back in the same order, naming the
 * class each embedded message becomes.
 */
package com.huawei.raft.bean.etcdbean;

import com.huawei.raft.serialization.DRSerializable;
import com.huawei.raft.serialization.help.DRCustomSerializeHelp;

/**
 * 数据结果
 */
public class EtcdResult implements DRSerializable {
    private static final long serialVersionUID = 1158029624442149801L;
    private EtcdHeaders headers;
    private String action;
    private EtcdNode prevNode;
    private EtcdNode node;

    @Override
    public byte[] encode() throws Exception {
        return DRCustomSerializeHelp.encoder()
            .msg(headers)
            .string(action)
            .msg(prevNode)
            .msg(node)
            .finishAndGet();
    }

    @Override
    public void decode(byte[] data) throws Exception {
        // Reader order must match encode: headers, action, prevNode, node. Because prevNode and
        // node share a type, swapping those two reads would not fail but would silently exchange
        // them.
        DRCustomSerializeHelp.decoder(data)
            .msg(this::setHeaders, EtcdHeaders.class)
            .string(this::setAction)
            .msg(this::setPrevNode, EtcdNode.class)
            .msg(this::setNode, EtcdNode.class)
            .finish();
    }

    public EtcdHeaders getHeaders() {
        return this.headers;
    }

    public String getAction() {
        return this.action;
    }

    public EtcdNode getPrevNode() {
        return this.prevNode;
    }

    public EtcdNode getNode() {
        return this.node;
    }

    public void setHeaders(EtcdHeaders headers) {
        this.headers = headers;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setPrevNode(EtcdNode prevNode) {
        this.prevNode = prevNode;
    }

    public void setNode(EtcdNode node) {
        this.node = node;
    }

    public EtcdResult(EtcdHeaders headers, String action, EtcdNode prevNode, EtcdNode node) {
        this.headers = headers;
        this.action = action;
        this.prevNode = prevNode;
        this.node = node;
    }

    public EtcdResult() {
    }
}
