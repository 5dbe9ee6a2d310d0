/*
 * Wraps a list of EtcdMember objects for binary transfer. encode writes the whole list through the
 * custom encoder, and decode asks the decoder to rebuild each element as an EtcdMember before
 * handing the list to setMembers.
 */
package com.huawei.raft.bean.etcdbean;

import com.huawei.raft.serialization.DRSerializable;
import com.huawei.raft.serialization.help.DRCustomSerializeHelp;

import java.util.List;

/**
 * 成员列表
 */
public class EtcdMembers implements DRSerializable {
    private static final long serialVersionUID = -2337004106565085715L;
    private List<EtcdMember> members;

    @Override
    public byte[] encode() throws Exception {
        return DRCustomSerializeHelp.encoder()
            .list(members)
            .finishAndGet();
    }

    @Override
    public void decode(byte[] data) throws Exception {
        // The element class named here decides what type each decoded entry becomes, so it must
        // match what members holds.
        DRCustomSerializeHelp.decoder(data)
            .listDRSerializable(this::setMembers, EtcdMember.class)
            .finish();
    }

    @Override
    public String toString() {
        return "EtcdMembers(members=" + this.getMembers() + ")";
    }

    public List<EtcdMember> getMembers() {
        return this.members;
    }

    public void setMembers(List<EtcdMember> members) {
        this.members = members;
    }

    public EtcdMembers(List<EtcdMember> members) {
        this.members = members;
    }

    public EtcdMembers() {
    }
}
