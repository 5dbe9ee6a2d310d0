/*
 * Lists the certificate kinds the monitor tracks, each paired with a short code.
 */
package com.huawei.aamonitor.cert;

/**
 * 证书类型
 */
public enum CertType {
    /**
     * CA证书
     */
    CA("CA"),
    /**
     * Monitor服务端证书
     */
    SSL("SSL"),
    /**
     * Monitor心跳证书
     */
    MONITOR_HEARTBEAT_JKS("MH"),
    /**
     * Monitor客户端证书
     */
    MONITOR_CLIENT_JKS("MC");

    /**
     * Short code that the deadline checkers use as the last segment of their etcd keys, e.g. "MC".
     */
    private final String certName;

    CertType(String certName) {
        this.certName = certName;
    }

    public String getCertName() {
        return certName;
    }
}
