/*
 * Heartbeat message made of the BaseMsg ids plus the sender's view of the leader. Its encoded form
 * is the BaseMsg bytes as one nested block followed by the LeaderInfo, and decode unpacks them in
 * that order. DataLog extends this layout.
 */
package com.huawei.raft.bean.message.request;

import com.huawei.raft.bean.message.BaseMsg;
import com.huawei.raft.bean.message.LeaderInfo;
import com.huawei.raft.serialization.help.DRCustomSerializeHelp;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

/**
 * 心跳请求
 */
@Getter
@Setter
@SuperBuilder
@NoArgsConstructor
public class HeartbeatRequest extends BaseMsg {

    private static final long serialVersionUID = -3184902228058063054L;
    /**
     * Package-private, so classes in this package can read it directly as well as through the
     * Lombok accessors.
     */
    LeaderInfo leaderInfo;

    /**
     * 构造函数
     *
     * @param senderInstanceId 发送该消息的 本机 instance id
     * @param leaderInfo 领导内容
     */
    public HeartbeatRequest(String senderInstanceId, LeaderInfo leaderInfo) {
        // Issues a new msgId from the shared counter before storing the leader info.
        super(senderInstanceId);
        this.leaderInfo = leaderInfo;
    }

    @Override
    public byte[] encode() throws Exception {
        return DRCustomSerializeHelp.encoder()
                .bytes(super.encode())
                .msg(leaderInfo)
                .finishAndGet();
    }

    @Override
    public void decode(byte[] data) throws Exception {
        DRCustomSerializeHelp.decoder(data)
                .superDecode(super::decode)
                .msg(this::setLeaderInfo, LeaderInfo.class)
                .finish();
    }
}
