package com.huawei.raft.bean.message.response;

/**
 * Adds no fields, so its wire format is exactly that of AcceptableResponse.
 */
public class HeartbeatResponse extends AcceptableResponse {

    private static final long serialVersionUID = 7827835557729891126L;

    /**
     * construct heartbeat response.
     *
     * @param senderInstanceId sender name
     * @param isResponseSuccessful is successful
     */
    public HeartbeatResponse(String senderInstanceId, Boolean isResponseSuccessful) {
        super(senderInstanceId, isResponseSuccessful);
    }

    // it's only for serialize.
    public HeartbeatResponse() {}

}
