/*
 * Gives each message class a numeric wire code and the serialization mode used for it.
 * DRMsgEncoder writes the code into the frame header and DRMsgDecoder reads it back.
 * DRCustomSerializer builds lookup maps from these constants in both directions, so each code and
 * each class must be unique, or a later constant replaces an earlier map entry. The constructor
 * takes an int and stores a short, so codes must lie in -32768..32767; the 1012x codes fit. Every
 * constant gets SERIALIZE_TYPE_CUSTOM, so all these classes go through their own encode and decode
 * methods.
 */
package com.huawei.raft.serialization;

import com.huawei.controller.dr.core.raft.bean.message.RaftRequest;
import com.huawei.raft.bean.etcdbean.EtcdHeaders;
import com.huawei.raft.bean.etcdbean.EtcdMember;
import com.huawei.raft.bean.etcdbean.EtcdMembers;
import com.huawei.raft.bean.etcdbean.EtcdNode;
import com.huawei.raft.bean.etcdbean.EtcdResult;
import com.huawei.raft.bean.etcdbean.exception.EtcdException;
import com.huawei.raft.bean.message.BaseMsg;
import com.huawei.raft.bean.message.LeaderInfo;
import com.huawei.raft.bean.message.request.DataLog;
import com.huawei.raft.bean.message.request.HeartbeatRequest;
import com.huawei.raft.bean.message.request.VoteRequest;
import com.huawei.raft.bean.message.response.AcceptableResponse;
import com.huawei.raft.bean.message.response.DataSyncResponse;
import com.huawei.raft.bean.message.response.HeartbeatResponse;
import com.huawei.raft.bean.message.response.RaftResponse;
import com.huawei.raft.bean.message.response.VoteResponse;
import com.huawei.raft.server.core.dao.impl.TreeContent;

public enum DRCustomSerializeMsgType {
    // Customizable serialization field
    ETCD_NODE(1000, EtcdNode.class),
    TREE_CONTENT(1001, TreeContent.class),
    DATA_LOG(1002, DataLog.class),
    LEADER_INFO(1003, LeaderInfo.class),

    BASE_MSG(1004, BaseMsg.class),

    ACCEPTABLE_RESPONSE(1005, AcceptableResponse.class),
    DATA_SYNC_RESPONSE(1006, DataSyncResponse.class),
    HEARTBEAT_REQUEST(1007, HeartbeatRequest.class),
    HEARTBEAT_RESPONSE(1008, HeartbeatResponse.class),
    VOTE_REQUEST(1009, VoteRequest.class),
    VOTE_RESPONSE(1010, VoteResponse.class),
    RAFT_REQUEST(1011, RaftRequest.class),
    RAFT_RESPONSE(1012, RaftResponse.class),

    /**
     * Codes jump from 1012 to 10120; both peers must agree on every code, so changing one stops a
     * peer that uses the old value from decoding that message.
     */
    ETCD_RESULT(10120, EtcdResult.class),
    ETCD_EXCEPTION(10121, EtcdException.class),
    ETCD_MEMBERS(10122, EtcdMembers.class),
    ETCD_MEMBER(10123, EtcdMember.class),
    ETCD_HEADERS(10124, EtcdHeaders.class),
    ;


    private final short msgType;

    private final Class<? extends DRSerializable> clz;

    private final byte serializeType;

    DRCustomSerializeMsgType(int msgType, Class<? extends DRSerializable> clz) {
        // The cast keeps the low 16 bits; a value above 32767 would wrap to a negative code.
        this.msgType = (short) msgType;
        this.clz = clz;
        // No constructor takes a serialize type, so this value is the same for every constant.
        this.serializeType = DRCustomSerializer.SERIALIZE_TYPE_CUSTOM;
    }

    public short getMsgType() {
        return msgType;
    }

    public Class<? extends DRSerializable> getClz() {
        return clz;
    }

    public byte getSerializeType() {
        return serializeType;
    }
}
