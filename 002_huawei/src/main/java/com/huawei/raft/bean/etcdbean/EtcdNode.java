/*
 * Represents one stored key with its value, indexes, expiry, directory flag, TTL, child nodes and
 * a refresh timestamp, and serialises a whole tree of such nodes to bytes by hand. encode walks
 * the tree depth first, writing each node's scalar fields, then its children, then freshDate. It
 * keeps a shared list of every node already written, so a node met again is stored as a
 * back-reference instead of being encoded twice. decode walks the bytes in the same order with its
 * own shared list, so positions in both lists line up and back-references resolve to the same
 * object.
 */
package com.huawei.raft.bean.etcdbean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.huawei.raft.serialization.DRSerializable;
import com.huawei.raft.serialization.help.DRCustomSerializeUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * 公共数据节点，用于存储数据
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EtcdNode implements DRSerializable {
    private static final long serialVersionUID = 3173473160868213619L;
    private String key;
    private long modifiedIndex;
    private long createdIndex;
    private String expiration;
    private String value;
    private boolean dir;
    private Integer ttl;
    private List<EtcdNode> nodes;
    private long freshDate;

    /**
     * Besides the three given values, this starts with an empty mutable child list and stamps
     * freshDate with the current time in milliseconds.
     */
    public static EtcdNodeBuilder builder(String key, long modifiedIndex, long createdIndex) {
        return privateBuilder().key(key).modifiedIndex(modifiedIndex).createdIndex(createdIndex).nodes(new ArrayList<>())
            .freshDate(new Date().getTime());
    }

    @Override
    public byte[] encode() throws IOException {
        // A fresh list per call means back-reference indexes start at zero for every top-level
        // encode.
        List<EtcdNode> references = new ArrayList<>();
        return encode(references);
    }

    private byte[] encode(List<EtcdNode> references) throws IOException {
        // Registering this node before its children are written lets a child that points back to
        // an ancestor, or to this node, be written as a reference. This stops endless recursion on
        // cycles.
        references.add(this);

        try (ByteArrayOutputStream bos = new ByteArrayOutputStream(); DataOutputStream dos = new DataOutputStream(bos)) {
            DRCustomSerializeUtil.writeString(dos, key);
            DRCustomSerializeUtil.writeLong(dos, modifiedIndex);
            DRCustomSerializeUtil.writeLong(dos, createdIndex);
            DRCustomSerializeUtil.writeString(dos, expiration);
            DRCustomSerializeUtil.writeString(dos, value);
            DRCustomSerializeUtil.writeBoolean(dos, dir);
            DRCustomSerializeUtil.writeInteger(dos, ttl);
            writeReferenceList(dos, references);

            DRCustomSerializeUtil.writeLong(dos, freshDate);
            return bos.toByteArray();
        }
    }

    /**
     * Writes the child count, then one entry per child. An entry is a negative reference code for
     * a node already written, -1 for a null child, or the child's own encoding through
     * writeObjectBytes, which the reader takes as a non-negative length followed by that many
     * bytes. A null or empty list is written as count 0.
     */
    private void writeReferenceList(DataOutputStream dos, List<EtcdNode> references) throws IOException {
        if (nodes == null || nodes.size() == 0) {
            dos.writeInt(0);
            return;
        }
        dos.writeInt(nodes.size());
        for (EtcdNode node : nodes) {
            // contains and indexOf use the identity equality EtcdNode inherits, so only the very
            // same object becomes a reference. This check runs before the null test, so a second
            // null child is written as a reference to the first null's slot.
            if (references.contains(node)) {
                // 当该引用已存在时，将写入负数，再取负，结果减一便为该Node的位置索引，不是-1的负数referenceIndex
                dos.writeInt(-references.indexOf(node) - 1 - 1);
                continue;
            }
            // 为空时，写入length为-1
            if (node == null) {
                // A null takes a slot in the list too, keeping the writer's indexes in step with
                // the reader, which records null at this point as well.
                references.add(null);
                dos.writeInt(-1);
                continue;
            }
            DRCustomSerializeUtil.writeObjectBytes(dos, node.encode(references));
        }
    }


    @Override
    public void decode(byte[] data) throws IOException {
        List<EtcdNode> references = new ArrayList<>();
        this.decode(this, data, references);
    }

    private EtcdNode decode(EtcdNode node, byte[] data, List<EtcdNode> references) throws IOException {
        // Added before the fields and children are read, so a back-reference to this node,
        // including one from its own descendants, finds it at the same index the writer gave it.
        references.add(node);

        try (ByteArrayInputStream bis = new ByteArrayInputStream(data); DataInputStream dis = new DataInputStream(bis)) {
            node.key = DRCustomSerializeUtil.readString(dis);
            Long modifiedIndexValue = DRCustomSerializeUtil.readLong(dis);
            // Missing numeric and boolean values fall back to 0 or false, because these fields are
            // primitives.
            node.modifiedIndex = modifiedIndexValue == null ? 0L : modifiedIndexValue;
            Long createdIndexValue = DRCustomSerializeUtil.readLong(dis);
            node.createdIndex = createdIndexValue == null ? 0L : createdIndexValue;
            node.expiration = DRCustomSerializeUtil.readString(dis);
            node.value = DRCustomSerializeUtil.readString(dis);
            Boolean dirValue = DRCustomSerializeUtil.readBoolean(dis);
            node.dir = (dirValue != null) && dirValue;
            node.ttl = DRCustomSerializeUtil.readInteger(dis);
            readReferenceList(node, dis, references);

            Long freshDateValue = DRCustomSerializeUtil.readLong(dis);
            node.freshDate = freshDateValue == null ? 0L : freshDateValue;
            return node;
        }
    }

    private void readReferenceList(EtcdNode node, DataInputStream dis, List<EtcdNode> references) throws IOException {
        int listLength = dis.readInt();
        if (listLength == 0) {
            // A count of 0 yields an immutable empty list. A node whose child list was null before
            // encoding therefore comes back with an empty list rather than null.
            node.nodes = Collections.emptyList();
            return;
        }
        node.nodes = new ArrayList<>();
        for (int i = 0; i < listLength; i++) {
            int itemLength = dis.readInt();
            // 大于等于0才会是内部成员的长度
            if (itemLength < -1) {
                // 当该长度小于-1时，表示是引用的已有对象，索引值-1便是referenceIndex（这里referenceIndex是-1的负数原值）
                int referenceIndex = -itemLength - 1 - 1;
                // Worked example: a stored -5 gives 5 - 1 - 1 = 3, the fourth node registered. Any
                // index outside the list so far, including one pointing forward, is rejected.
                if (referenceIndex < 0 || referenceIndex >= references.size()) {
                    throw new IOException("Invalid node reference index: " + referenceIndex);
                }
                node.nodes.add(references.get(referenceIndex));
            } else if (itemLength == -1) {
                // 当该长度是-1时，表示这是一个空值
                node.nodes.add(null);
                references.add(null);
            } else {
                // Rejects a length larger than the bytes left in this node's buffer before the
                // array is allocated.
                if (itemLength > dis.available()) {
                    throw new IOException("Invalid node length: " + itemLength);
                }
                byte[] itemBytes = new byte[itemLength];
                dis.readFully(itemBytes);
                // The child is decoded from its own byte slice but shares the reference list, so
                // nodes inside it keep the global numbering.
                node.nodes.add(decode(new EtcdNode(), itemBytes, references));
            }
        }
    }

    /**
     * Returns a builder with every field unset. Unlike builder, it leaves nodes null and freshDate
     * at 0.
     */
    public static EtcdNodeBuilder privateBuilder() {
        return new EtcdNodeBuilder();
    }

    @Override
    public String toString() {
        return "EtcdNode(key=" + this.getKey() + ", modifiedIndex=" + this.getModifiedIndex() + ", createdIndex="
            + this.getCreatedIndex() + ", expiration=" + this.getExpiration() + ", value=" + this.getValue() + ", dir="
            + this.isDir() + ", ttl=" + this.getTtl() + ", nodes=" + this.getNodes() + ", freshDate="
            + this.getFreshDate() + ")";
    }

    public String getKey() {
        return this.key;
    }

    public long getModifiedIndex() {
        return this.modifiedIndex;
    }

    public long getCreatedIndex() {
        return this.createdIndex;
    }

    public String getExpiration() {
        return this.expiration;
    }

    public String getValue() {
        return this.value;
    }

    public boolean isDir() {
        return this.dir;
    }

    public Integer getTtl() {
        return this.ttl;
    }

    public List<EtcdNode> getNodes() {
        return this.nodes;
    }

    public long getFreshDate() {
        return this.freshDate;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setModifiedIndex(long modifiedIndex) {
        this.modifiedIndex = modifiedIndex;
    }

    public void setCreatedIndex(long createdIndex) {
        this.createdIndex = createdIndex;
    }

    public void setExpiration(String expiration) {
        this.expiration = expiration;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setDir(boolean dir) {
        this.dir = dir;
    }

    public void setTtl(Integer ttl) {
        this.ttl = ttl;
    }

    public void setNodes(List<EtcdNode> nodes) {
        this.nodes = nodes;
    }

    public void setFreshDate(long freshDate) {
        this.freshDate = freshDate;
    }

    public EtcdNode() {
    }

    public EtcdNode(String key, long modifiedIndex, long createdIndex, String expiration, String value, boolean dir,
        Integer ttl, List<EtcdNode> nodes, long freshDate) {
        this.key = key;
        this.modifiedIndex = modifiedIndex;
        this.createdIndex = createdIndex;
        this.expiration = expiration;
        this.value = value;
        this.dir = dir;
        this.ttl = ttl;
        this.nodes = nodes;
        this.freshDate = freshDate;
    }

    /**
     * EtcdNodeBuilder
     */
    public static class EtcdNodeBuilder {
        private String key;
        private long modifiedIndex;
        private long createdIndex;
        private String expiration;
        private String value;
        private boolean dir;
        private Integer ttl;
        private List<EtcdNode> nodes;
        private long freshDate;

        EtcdNodeBuilder() {
        }

        public EtcdNodeBuilder key(String key) {
            this.key = key;
            return this;
        }

        public EtcdNodeBuilder modifiedIndex(long modifiedIndex) {
            this.modifiedIndex = modifiedIndex;
            return this;
        }

        public EtcdNodeBuilder createdIndex(long createdIndex) {
            this.createdIndex = createdIndex;
            return this;
        }

        public EtcdNodeBuilder expiration(String expiration) {
            this.expiration = expiration;
            return this;
        }

        public EtcdNodeBuilder value(String value) {
            this.value = value;
            return this;
        }

        public EtcdNodeBuilder dir(boolean dir) {
            this.dir = dir;
            return this;
        }

        public EtcdNodeBuilder ttl(Integer ttl) {
            this.ttl = ttl;
            return this;
        }

        public EtcdNodeBuilder nodes(List<EtcdNode> nodes) {
            this.nodes = nodes;
            return this;
        }

        public EtcdNodeBuilder freshDate(long freshDate) {
            this.freshDate = freshDate;
            return this;
        }

        /**
         * The list is passed on as is, so the built node and the builder share the same nodes
         * list.
         */
        public EtcdNode build() {
            return new EtcdNode(this.key, this.modifiedIndex, this.createdIndex, this.expiration, this.value, this.dir,
                this.ttl, this.nodes, this.freshDate);
        }

        @Override
        public String toString() {
            return "EtcdNode.EtcdNodeBuilder(key=" + this.key + ", modifiedIndex=" + this.modifiedIndex
                + ", createdIndex=" + this.createdIndex + ", expiration=" + this.expiration + ", value=" + this.value
                + ", dir=" + this.dir + ", ttl=" + this.ttl + ", nodes=" + this.nodes + ", freshDate="
                + this.freshDate + ")";
        }
    }
}
