/*
 * Base of the raft messages, holding a sender instance id and a message id that are serialized as
 * two strings in that order. Subclasses encode by nesting these bytes first and decode through
 * superDecode, so field order must match on both sides.
 */
package com.huawei.raft.bean.message;

import com.huawei.raft.serialization.DRSerializable;
import com.huawei.raft.serialization.help.DRCustomSerializeHelp;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

/**
 * 基础请求
 */
@Getter
@Setter
@SuppressWarnings({"squid:S00107", "squid:S1149"})
@SuperBuilder
@NoArgsConstructor
public class BaseMsg implements DRSerializable {

    private static final long serialVersionUID = 8093350399842401593L;

    // Shared by every BaseMsg subclass; it starts at 0 and rises by one with each id-issuing
    // constructor call.
    private static int idGenerator;

    private String senderInstanceId;

    private String msgId;

    /**
     * 构造函数
     *
     * @param senderInstanceId 发送者的Instance ID
     */
    public BaseMsg(String senderInstanceId) {
        this.senderInstanceId = senderInstanceId;
        // msgId is the sender id, an underscore and the next counter value, so "node1" with the
        // counter at 3 gives "node1_3". A null sender id throws NullPointerException here.
        this.msgId = senderInstanceId.concat("_")
                .concat((String.valueOf(generateId())));
    }

    private static int generateId() {
        return idGenerator++;
    }

    @Override
    public byte[] encode() throws Exception {
        return DRCustomSerializeHelp.encoder()
                .string(senderInstanceId)
                .string(msgId)
                .finishAndGet();
    }

    @Override
    public void decode(byte[] data) throws Exception {
        // Reads the strings in the same order encode wrote them; swapping the two calls would swap
        // the two fields.
        DRCustomSerializeHelp.decoder(data)
                .string(this::setSenderInstanceId)
                .string(this::setMsgId)
                .finish();
    }
}
