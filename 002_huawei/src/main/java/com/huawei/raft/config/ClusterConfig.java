/*
 * Holds the cluster layout read from JSON: two port numbers, the list of node entries and the
 * local address, exposed through plain getters. Jackson binds the fields directly and through the
 * annotated setters, while getters are hidden from auto-detection, so they play no part in
 * binding.
 */
package com.huawei.raft.config;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.validation.Valid;

/**
 * Keys in the input that match none of the four properties are skipped instead of failing the
 * read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
public class ClusterConfig {
    @Valid
    @JsonProperty("commonPort")
    private int commonPort;

    @Valid
    @JsonProperty("outerPort")
    private int outerPort;

    /**
     * Stays null when the input has no ipCluster key or the no-argument constructor is used;
     * getIpCluster hands back this same list object.
     */
    @Valid
    @JsonProperty("ipCluster")
    private List<NodeInfo> ipCluster = null;

    @Valid
    @JsonProperty("localIp")
    private String localIp;

    @JsonProperty("commonPort")
    public void setCommonPort(int commonPort) {
        this.commonPort = commonPort;
    }

    @JsonProperty("outerPort")
    public void setOuterPort(int outerPort) {
        this.outerPort = outerPort;
    }

    @JsonProperty("ipCluster")
    public void setIpCluster(List<NodeInfo> ipCluster) {
        this.ipCluster = ipCluster;
    }

    @JsonProperty("localIp")
    public void setLocalIp(String localIp) {
        this.localIp = localIp;
    }

    public int getCommonPort() {
        return commonPort;
    }

    public int getOuterPort() {
        return outerPort;
    }

    public List<NodeInfo> getIpCluster() {
        return ipCluster;
    }

    public String getLocalIp() {
        return localIp;
    }

    public ClusterConfig() {
    }

    public ClusterConfig(int commonPort, int outerPort, List<NodeInfo> ipCluster, String localIp) {
        this.commonPort = commonPort;
        this.outerPort = outerPort;
        this.ipCluster = ipCluster;
        this.localIp = localIp;
    }
}
