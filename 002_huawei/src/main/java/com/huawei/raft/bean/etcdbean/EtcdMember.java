/*
 * Describes one cluster member by name, id and two lists of URL strings, readable from JSON
 * through Jackson and convertible to and from the custom binary format. Jackson binds to the
 * fields directly whatever their visibility, ignores getters and setters for discovery and skips
 * unknown properties. The explicit peerURLs and clientURLs names keep the capitalised URL keys.
 * The binary form writes name, id, peer URLs, then client URLs, and decode reads them back in that
 * order.
 */
package com.huawei.raft.bean.etcdbean;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.raft.serialization.DRSerializable;
import com.huawei.raft.serialization.help.DRCustomSerializeHelp;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * 成员
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
    getterVisibility = JsonAutoDetect.Visibility.NONE,
    setterVisibility = JsonAutoDetect.Visibility.NONE)
public class EtcdMember implements DRSerializable {
    private static final long serialVersionUID = -8113541706747162241L;
    private String name;
    private String id;
    @JsonProperty("peerURLs")
    private List<String> peerURLs;
    @JsonProperty("clientURLs")
    private List<String> clientURLs;

    @Override
    public byte[] encode() throws Exception {
        // Each URL is written as its UTF-8 bytes, so the decoder must rebuild the strings with
        // UTF-8 as well.
        return DRCustomSerializeHelp.encoder()
            .string(name)
            .string(id)
            .list(peerURLs, data -> data.getBytes(StandardCharsets.UTF_8))
            .list(clientURLs, data -> data.getBytes(StandardCharsets.UTF_8))
            .finishAndGet();
    }

    @Override
    public void decode(byte[] data) throws Exception {
        // Reading order mirrors encode exactly. Swapping the two list reads would put peer URLs
        // into clientURLs and the other way round without any error.
        DRCustomSerializeHelp.decoder(data)
            .string(this::setName)
            .string(this::setId)
            .list(this::setPeerURLs, strBytes -> new String(strBytes, StandardCharsets.UTF_8))
            .list(this::setClientURLs, strBytes -> new String(strBytes, StandardCharsets.UTF_8))
            .finish();
    }

    @Override
    public String toString() {
        return "EtcdMember(name=" + this.getName() + ", id=" + this.getId() + ", peerURLs=" + this.getPeerURLs()
            + ", clientURLs=" + this.getClientURLs() + ")";
    }

    public String getName() {
        return this.name;
    }

    public String getId() {
        return this.id;
    }

    public List<String> getPeerURLs() {
        return this.peerURLs;
    }

    public List<String> getClientURLs() {
        return this.clientURLs;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The annotation on the setter pins the same JSON name as on the field, even though setter
     * detection is switched off for this class.
     */
    @JsonProperty("peerURLs")
    public void setPeerURLs(List<String> peerURLs) {
        this.peerURLs = peerURLs;
    }

    @JsonProperty("clientURLs")
    public void setClientURLs(List<String> clientURLs) {
        this.clientURLs = clientURLs;
    }

    public EtcdMember(String name, String id, List<String> peerURLs, List<String> clientURLs) {
        this.name = name;
        this.id = id;
        this.peerURLs = peerURLs;
        this.clientURLs = clientURLs;
    }

    public EtcdMember() {
    }
}
