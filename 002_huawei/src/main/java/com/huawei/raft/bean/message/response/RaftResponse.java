/*
 * Carries the arbiter's answer to a user request: a sync flag, a message text and, depending on
 * the constructor used, an etcd result, exception, member list and leader id. Fields that a
 * constructor does not set stay null. encode writes all six fields in a fixed order, and decode
 * reads them back through the setters in that same order, so any new field must go at the same
 * position in both.
 */
package com.huawei.raft.bean.message.response;

import com.huawei.raft.bean.etcdbean.EtcdMembers;
import com.huawei.raft.bean.etcdbean.EtcdResult;
import com.huawei.raft.bean.etcdbean.exception.EtcdException;
import com.huawei.raft.serialization.DRSerializable;
import com.huawei.raft.serialization.help.DRCustomSerializeHelp;

/**
 * response class when user sends user requests to arbiter.
 */
public class RaftResponse implements DRSerializable {

    private static final long serialVersionUID = 6519820080224796427L;

    private Boolean isSynced;

    private String responseMsg;

    private EtcdResult etcdResult;

    private EtcdException etcdException;

    private EtcdMembers etcdMembers;

    private String etcdLeaderId;

    /**
     * Result-style response; etcdException and etcdMembers stay null.
     */
    public RaftResponse(Boolean isSynced, String responseMsg, EtcdResult etcdResult, String etcdLeaderId) {
        this.isSynced = isSynced;
        this.responseMsg = responseMsg;
        this.etcdResult = etcdResult;
        this.etcdLeaderId = etcdLeaderId;
    }

    /**
     * The text is used both as responseMsg and to build a new EtcdException, so a caller reading
     * either field sees the same message.
     */
    public RaftResponse(Boolean isSynced, String responseMsg) {
        this.isSynced = isSynced;
        this.responseMsg = responseMsg;
        this.etcdException = new EtcdException(responseMsg);
    }

    /**
     * responseMsg is copied from the exception's message, keeping the two fields consistent.
     */
    public RaftResponse(Boolean isSynced, EtcdException etcdException) {
        this.isSynced = isSynced;
        this.responseMsg = etcdException.getMessage();
        this.etcdException = etcdException;
    }

    /**
     * Holds both a result and an exception; etcdMembers and etcdLeaderId stay null.
     */
    public RaftResponse(Boolean isSynced, String responseMsg, EtcdResult etcdResult, EtcdException etcdException) {
        this.isSynced = isSynced;
        this.responseMsg = responseMsg;
        this.etcdResult = etcdResult;
        this.etcdException = etcdException;
    }

    /**
     * Membership answer; etcdResult and etcdException stay null.
     */
    public RaftResponse(Boolean isSynced, String responseMsg, EtcdMembers etcdMembers, String etcdLeaderId) {
        this.isSynced = isSynced;
        this.responseMsg = responseMsg;
        this.etcdMembers = etcdMembers;
        this.etcdLeaderId = etcdLeaderId;
    }

    @Override
    public byte[] encode() throws Exception {
        return DRCustomSerializeHelp.encoder()
            .bool(isSynced)
            .string(responseMsg)
            .msg(etcdResult)
            .msg(etcdException)
            .msg(etcdMembers)
            .string(etcdLeaderId)
            .finishAndGet();
    }

    @Override
    public void decode(byte[] bytes) throws Exception {
        // This sequence must mirror encode field for field; each msg call is given the class it
        // should rebuild the nested object as.
        DRCustomSerializeHelp.decoder(bytes)
            .bool(this::setIsSynced)
            .string(this::setResponseMsg)
            .msg(this::setEtcdResult, EtcdResult.class)
            .msg(this::setEtcdException, EtcdException.class)
            .msg(this::setEtcdMembers, EtcdMembers.class)
            .string(this::setEtcdLeaderId)
            .finish();
    }

    public Boolean getIsSynced() {
        return isSynced;
    }

    public String getResponseMsg() {
        return responseMsg;
    }

    public EtcdResult getEtcdResult() {
        return etcdResult;
    }

    public EtcdException getEtcdException() {
        return etcdException;
    }

    public EtcdMembers getEtcdMembers() {
        return etcdMembers;
    }

    public String getEtcdLeaderId() {
        return etcdLeaderId;
    }

    public void setIsSynced(Boolean isSynced) {
        this.isSynced = isSynced;
    }

    public void setResponseMsg(String responseMsg) {
        this.responseMsg = responseMsg;
    }

    public void setEtcdResult(EtcdResult etcdResult) {
        this.etcdResult = etcdResult;
    }

    public void setEtcdException(EtcdException etcdException) {
        this.etcdException = etcdException;
    }

    public void setEtcdMembers(EtcdMembers etcdMembers) {
        this.etcdMembers = etcdMembers;
    }

    public void setEtcdLeaderId(String etcdLeaderId) {
        this.etcdLeaderId = etcdLeaderId;
    }

    // it's only for serialize.
    public RaftResponse() {}

}
