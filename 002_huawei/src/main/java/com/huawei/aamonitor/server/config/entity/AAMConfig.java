/*
 * Mutable holder for the monitor's settings: the paths of the main configuration file, the etcd
 * parameters file, the key store and the trust store, plus the local address, the TLS protocol and
 * cipher strings, the certificate paths, two etcd connection flags and the role. Each field has a
 * plain getter and setter with no validation or copying, so whatever a caller stores is handed
 * back as is. Fields without an initializer keep Java defaults until they are set.
 */
package com.huawei.aamonitor.server.config.entity;

import com.huawei.aamonitor.util.consts.AAMConst;

/**
 * aam配置文件
 */
@SuppressWarnings({"AbbreviationAsWordInName", "checkstyle:JavadocVariable"})
public class AAMConfig {
    // Starts at the AAMConst path, so a caller that never calls setConfigFile still gets a
    // location; passing null to the setter replaces that default with null.
    private String configFile = AAMConst.DEFAULT_CONF_PATH;


    // Same pattern as configFile: the default comes from AAMConst, and the setter overwrites it
    // rather than merging with it.
    private String etcdParamsFile = AAMConst.DEFAULT_ETCD_PARAMS_PATH;

    /**
     * local ip
     */
    private String ip;

    /**
     * local port
     */
    private int port;


    /**
     * dc status key
     */
    private String dcStatusKey;

    /**
     * local keyStoreFile
     */
    private String keyStoreFile = AAMConst.DEFAULT_KEYSTORE_PATH;

    /**
     * local trustStoreFile
     */
    private String trustStoreFile = AAMConst.DEFAULT_TRUSTSTORE_PATH;

    /**
     * keyStoreAlias
     */
    private String keyStoreAlias = "1";

    /**
     * trustStoreAlias
     */
    private String trustStoreAlias = "ca";

    /**
     * etcd TLS
     */
    private String etcdProtocols;

    /**
     * microServer ssl
     */
    private String sslProtocols;

    /**
     * microServer ciphers
     */
    private String sslCiphers;

    /**
     * 客户端证书路径
     */
    private String clientCertPath;

    /**
     * 公共证书路径
     */
    private String trustCertPath;

    /**
     * local connected public
     */
    private boolean publicEtcdConnect;

    /**
     * local connected remote
     */
    private boolean remoteEtcdConnect;

    /**
     * master or not
     */
    private String role = "";

    public String getConfigFile() {
        return configFile;
    }

    public String getEtcdParamsFile() {
        return etcdParamsFile;
    }

    // Returns null until setIp is called, because the field has no initializer.
    public String getIp() {
        return ip;
    }

    // Returns 0 until setPort is called.
    public int getPort() {
        return port;
    }

    // Returns null until setDcStatusKey is called.
    public String getDcStatusKey() {
        return dcStatusKey;
    }

    public String getKeyStoreFile() {
        return keyStoreFile;
    }

    public String getTrustStoreFile() {
        return trustStoreFile;
    }

    // Returns the alias "1" when it has never been set.
    public String getKeyStoreAlias() {
        return keyStoreAlias;
    }

    // Returns the alias "ca" when it has never been set.
    public String getTrustStoreAlias() {
        return trustStoreAlias;
    }

    public String getEtcdProtocols() {
        return etcdProtocols;
    }

    public String getSslProtocols() {
        return sslProtocols;
    }

    public String getSslCiphers() {
        return sslCiphers;
    }

    public String getClientCertPath() {
        return clientCertPath;
    }

    public String getTrustCertPath() {
        return trustCertPath;
    }

    // Returns false unless setPublicEtcdConnect(true) was called.
    public boolean isPublicEtcdConnect() {
        return publicEtcdConnect;
    }

    // Returns false unless setRemoteEtcdConnect(true) was called.
    public boolean isRemoteEtcdConnect() {
        return remoteEtcdConnect;
    }

    // Defaults to the empty string rather than null, so callers can compare it without a null
    // check unless setRole(null) is called.
    public String getRole() {
        return role;
    }

    public void setConfigFile(final String configFile) {
        this.configFile = configFile;
    }

    public void setEtcdParamsFile(final String etcdParamsFile) {
        this.etcdParamsFile = etcdParamsFile;
    }

    public void setIp(final String ip) {
        this.ip = ip;
    }

    // Stores any int, including negative values or values above 65535, because no range check is
    // made here.
    public void setPort(final int port) {
        this.port = port;
    }

    public void setDcStatusKey(final String dcStatusKey) {
        this.dcStatusKey = dcStatusKey;
    }

    public void setKeyStoreFile(final String keyStoreFile) {
        this.keyStoreFile = keyStoreFile;
    }

    public void setTrustStoreFile(final String trustStoreFile) {
        this.trustStoreFile = trustStoreFile;
    }

    public void setKeyStoreAlias(final String keyStoreAlias) {
        this.keyStoreAlias = keyStoreAlias;
    }

    public void setTrustStoreAlias(final String trustStoreAlias) {
        this.trustStoreAlias = trustStoreAlias;
    }

    public void setEtcdProtocols(final String etcdProtocols) {
        this.etcdProtocols = etcdProtocols;
    }

    // Kept as one raw string; no splitting into separate protocol names happens in this class.
    public void setSslProtocols(final String sslProtocols) {
        this.sslProtocols = sslProtocols;
    }

    // Kept as one raw string, exactly as passed in.
    public void setSslCiphers(final String sslCiphers) {
        this.sslCiphers = sslCiphers;
    }

    public void setClientCertPath(final String clientCertPath) {
        this.clientCertPath = clientCertPath;
    }

    public void setTrustCertPath(final String trustCertPath) {
        this.trustCertPath = trustCertPath;
    }

    public void setPublicEtcdConnect(final boolean publicEtcdConnect) {
        this.publicEtcdConnect = publicEtcdConnect;
    }

    public void setRemoteEtcdConnect(final boolean remoteEtcdConnect) {
        this.remoteEtcdConnect = remoteEtcdConnect;
    }

    public void setRole(final String role) {
        this.role = role;
    }
}
