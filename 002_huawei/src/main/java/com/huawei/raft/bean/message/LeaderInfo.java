/*
 * Value object naming the current leader by instance id, address and term, with Lombok equality
 * over all three fields. It serializes as two strings and then an int, and decode restores them in
 * exactly that order.
 */
package com.huawei.raft.bean.message;

import com.huawei.raft.serialization.DRSerializable;
import com.huawei.raft.serialization.help.DRCustomSerializeHelp;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.io.IOException;

/**
 * Leader的标识信息
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@ToString
@EqualsAndHashCode
public class LeaderInfo implements DRSerializable {
    private static final long serialVersionUID = 8876665277615257014L;

    private String leaderInstanceId;

    private String leaderInstanceIp;

    /**
     * Read back as an int by numberInteger, matching number on the encode side.
     */
    private int leaderTerm;

    @Override
    public byte[] encode() throws IOException {
        return DRCustomSerializeHelp.encoder()
                .string(leaderInstanceId)
                .string(leaderInstanceIp)
                .number(leaderTerm)
                .finishAndGet();
    }

    @Override
    public void decode(byte[] data) throws Exception {
        DRCustomSerializeHelp.decoder(data)
                .string(this::setLeaderInstanceId)
                .string(this::setLeaderInstanceIp)
                .numberInteger(this::setLeaderTerm)
                .finish();
    }
}
