/*
 * A message carrying the sender's instance id (through BaseMsg) plus a boolean outcome; encode
 * writes the parent's encoded bytes as one nested field followed by the flag, and decode reads
 * them back in that same order, so the two sequences must stay aligned.
 */
package com.huawei.raft.bean.message.response;

import com.huawei.raft.bean.message.BaseMsg;
import com.huawei.raft.serialization.help.DRCustomSerializeHelp;

public class AcceptableResponse extends BaseMsg {

    private static final long serialVersionUID = -5353917800392446487L;

    private Boolean isSuccessful;

    public AcceptableResponse(String senderInstanceId, Boolean isSuccessful) {
        super(senderInstanceId);
        this.isSuccessful = isSuccessful;
    }

    @Override
    public byte[] encode() throws Exception {
        // The parent's whole encoding goes in as a single bytes field, so BaseMsg can change its
        // layout without shifting this flag.
        return DRCustomSerializeHelp.encoder()
            .bytes(super.encode())
            .bool(isSuccessful)
            .finishAndGet();
    }

    @Override
    public void decode(byte[] bytes) throws Exception {
        // The setter doubles as the decode callback, which is why it must stay public.
        DRCustomSerializeHelp.decoder(bytes)
            .bytes(super::decode)
            .bool(this::setIsSuccessful)
            .finish();
    }

    public Boolean getIsSuccessful() {
        return isSuccessful;
    }

    public void setIsSuccessful(Boolean successful) {
        isSuccessful = successful;
    }

    // it's only for serialize.
    public AcceptableResponse() {}

}
