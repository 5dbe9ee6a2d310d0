/*
 * Carries four response header values, three longs and a cluster id string, and converts them to
 * and from bytes with the project's custom encoder and decoder. encode writes the fields in a
 * fixed order and decode reads them back in that same order through the setters, so both chains
 * must be changed together.
 */
package com.huawei.raft.bean.etcdbean;

import com.huawei.raft.serialization.DRSerializable;
import com.huawei.raft.serialization.help.DRCustomSerializeHelp;

import java.io.IOException;

/**
 * 响应头
 */
public class EtcdHeaders implements DRSerializable {
    private static final long serialVersionUID = 3015072698758284710L;
    private Long etcdIndex;
    private String etcdClusterId;
    private Long raftTerm;
    private Long raftIndex;

    @Override
    public byte[] encode() throws IOException {
        // Field order here is the wire format: etcdIndex, etcdClusterId, raftTerm, raftIndex. The
        // numeric fields are boxed Longs, so each may be null when passed to the encoder.
        return DRCustomSerializeHelp.encoder()
            .number(etcdIndex)
            .string(etcdClusterId)
            .number(raftTerm)
            .number(raftIndex)
            .finishAndGet();
    }

    @Override
    public void decode(byte[] data) throws Exception {
        // Fills this instance in place, so it is meant for an object made with the no-argument
        // constructor. Each reader call must match the writer call at the same position, and
        // numberLong is used because all three numbers are Longs.
        DRCustomSerializeHelp.decoder(data)
            .numberLong(this::setEtcdIndex)
            .string(this::setEtcdClusterId)
            .numberLong(this::setRaftTerm)
            .numberLong(this::setRaftIndex)
            .finish();
    }

    @Override
    public String toString() {
        return "EtcdHeaders(etcdIndex=" + this.getEtcdIndex() + ", etcdClusterId=" + this.getEtcdClusterId()
            + ", raftTerm=" + this.getRaftTerm() + ", raftIndex=" + this.getRaftIndex() + ")";
    }

    public Long getEtcdIndex() {
        return this.etcdIndex;
    }

    public String getEtcdClusterId() {
        return this.etcdClusterId;
    }

    public Long getRaftTerm() {
        return this.raftTerm;
    }

    public Long getRaftIndex() {
        return this.raftIndex;
    }

    public void setEtcdIndex(Long etcdIndex) {
        this.etcdIndex = etcdIndex;
    }

    public void setEtcdClusterId(String etcdClusterId) {
        this.etcdClusterId = etcdClusterId;
    }

    public void setRaftTerm(Long raftTerm) {
        this.raftTerm = raftTerm;
    }

    public void setRaftIndex(Long raftIndex) {
        this.raftIndex = raftIndex;
    }

    public EtcdHeaders(Long etcdIndex, String etcdClusterId, Long raftTerm, Long raftIndex) {
        this.etcdIndex = etcdIndex;
        this.etcdClusterId = etcdClusterId;
        this.raftTerm = raftTerm;
        this.raftIndex = raftIndex;
    }

    public EtcdHeaders() {
    }
}
