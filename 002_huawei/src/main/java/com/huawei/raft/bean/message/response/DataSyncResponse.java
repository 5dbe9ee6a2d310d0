/*
 * Reuses the parent's sender id and flag, here set from isNotedDown; it adds no fields, so its
 * encoding is inherited.
 */
package com.huawei.raft.bean.message.response;

public class DataSyncResponse extends AcceptableResponse {

    private static final long serialVersionUID = -5353917800392446487L;

    public DataSyncResponse(String senderInstanceId, Boolean isNotedDown) {
        super(senderInstanceId, isNotedDown);
    }

    // it's only for serialize.
    public DataSyncResponse() {}

}
