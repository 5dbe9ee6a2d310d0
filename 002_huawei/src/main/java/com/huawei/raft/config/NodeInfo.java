/*
 * Holds one cluster node's id and ip as a Jackson-mapped value. Jackson reads and writes the two
 * fields directly because getter and setter detection is switched off, and unknown JSON properties
 * are skipped rather than failing.
 */
package com.huawei.raft.config;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 集群节点信息：节点id与节点ip
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
public class NodeInfo {
    @JsonProperty("id")
    private String id;

    @JsonProperty("ip")
    private String ip;

    public String getId() {
        return id;
    }

    public String getIp() {
        return ip;
    }

    /**
     * No-argument constructor that Jackson uses before it fills the fields.
     */
    public NodeInfo() {
    }

    public NodeInfo(String id, String ip) {
        this.id = id;
        this.ip = ip;
    }

    @Override
    public String toString() {
        return "NodeInfo{id='" + id + "', ip='" + ip + "'}";
    }
}
