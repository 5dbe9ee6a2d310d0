/*
 * Plain holder for one data center's etcd settings: its serial, the paired data center's serial,
 * the local, remote and public etcd server strings, the server string currently in use, and the
 * master site. All fields start as null, and each setter stores its argument unchanged. Nothing
 * here ties etcdServers to any of the other three server strings, so whichever code chooses the
 * current servers must set that field itself.
 */
package com.huawei.aamonitor.server.config.entity;

/**
 * etcd服务配置类
 */
@SuppressWarnings({"checkstyle:JavadocVariable"})
public class EtcdServerConfig {
    /**
     * dc serial
     */
    private String dcSerial;

    /**
     * dc pair serial
     */
    private String pairDCSerial;

    /**
     * local etcd servers
     */
    private String localEtcdServers;

    /**
     * remote etcd servers
     */
    private String remoteEtcdServers;

    /**
     * public etcd servers
     */
    private String publicEtcdServers;

    /**
     * current etcd servers
     */
    private String etcdServers;

    /**
     * master site
     */
    private String masterSite;

    public String getDcSerial() {
        return dcSerial;
    }

    public String getPairDCSerial() {
        return pairDCSerial;
    }

    public String getLocalEtcdServers() {
        return localEtcdServers;
    }

    public String getRemoteEtcdServers() {
        return remoteEtcdServers;
    }

    public String getPublicEtcdServers() {
        return publicEtcdServers;
    }

    // Returns whatever was last passed to setEtcdServers, or null; the value is not derived from
    // the local, remote or public strings.
    public String getEtcdServers() {
        return etcdServers;
    }

    public String getMasterSite() {
        return masterSite;
    }

    public void setDcSerial(final String dcSerial) {
        this.dcSerial = dcSerial;
    }

    // Stored independently of dcSerial, and no check is made that the two differ.
    public void setPairDCSerial(final String pairDCSerial) {
        this.pairDCSerial = pairDCSerial;
    }

    public void setLocalEtcdServers(final String localEtcdServers) {
        this.localEtcdServers = localEtcdServers;
    }

    public void setRemoteEtcdServers(final String remoteEtcdServers) {
        this.remoteEtcdServers = remoteEtcdServers;
    }

    public void setPublicEtcdServers(final String publicEtcdServers) {
        this.publicEtcdServers = publicEtcdServers;
    }

    public void setEtcdServers(final String etcdServers) {
        this.etcdServers = etcdServers;
    }

    public void setMasterSite(final String masterSite) {
        this.masterSite = masterSite;
    }
}
