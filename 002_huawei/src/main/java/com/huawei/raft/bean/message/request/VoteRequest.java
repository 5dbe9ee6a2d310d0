/*
 * Vote request carrying the requester's term and the index of its last committed log, after the
 * BaseMsg ids. Encoding nests the BaseMsg bytes and then writes both ints; decode reads them back
 * in that order.
 */
package com.huawei.raft.bean.message.request;

import com.huawei.raft.bean.message.BaseMsg;
import com.huawei.raft.serialization.help.DRCustomSerializeHelp;

import lombok.Getter;
import lombok.Setter;

/**
 * 投票请求
 */
@Setter
@Getter
public class VoteRequest extends BaseMsg {

    private static final long serialVersionUID = 2611556518986507537L;

    private int requesterTerm;

    private int lastCommittedLogIndex;

    @SuppressWarnings("squid:S3776")
    public VoteRequest(String senderInstanceId, int requesterTerm, int lastCommittedLogIndex) {
        // Calls BaseMsg to take a fresh msgId, so each vote request built this way has its own id.
        super(senderInstanceId);
        this.requesterTerm = requesterTerm;
        this.lastCommittedLogIndex = lastCommittedLogIndex;
    }

    /**
     * Leaves the ids null and the ints 0 and takes no id from the counter; decode fills the fields
     * from bytes.
     */
    @SuppressWarnings("squid:S2637")
    public VoteRequest() {
    }

    @Override
    public byte[] encode() throws Exception {
        return DRCustomSerializeHelp.encoder()
                .bytes(super.encode())
                .number(requesterTerm)
                .number(lastCommittedLogIndex)
                .finishAndGet();
    }

    @Override
    public void decode(byte[] data) throws Exception {
        // requesterTerm must be read before lastCommittedLogIndex, because both are plain ints and
        // a reversed order would swap them silently.
        DRCustomSerializeHelp.decoder(data)
                .superDecode(super::decode)
                .numberInteger(this::setRequesterTerm)
                .numberInteger(this::setLastCommittedLogIndex)
                .finish();
    }
}
