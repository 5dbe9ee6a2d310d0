/*
 * Host of a span endpoint. The port is kept as a string rather than a number.
 */
package com.huawei.talc.bean;

/**
 * Span端点的主机信息
 */
public class HostInfo {
    private String ip;
    private String port;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }
}
