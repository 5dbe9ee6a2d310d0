package com.huawei.raft.bean.message.response;

/**
 * The flag reports whether the vote succeeded; the wire format is that of AcceptableResponse.
 */
public class VoteResponse extends AcceptableResponse {

    private static final long serialVersionUID = -5353917800392446487L;

    /**
     * construct vote response message.
     *
     * @param senderInstanceId sender name
     * @param isVoteSuccessful is successful
     */
    public VoteResponse(String senderInstanceId, Boolean isVoteSuccessful) {
        super(senderInstanceId, isVoteSuccessful);
    }

    // it's only for serialize.
    public VoteResponse() {}

}
