/*
 * Abstract listening connector: subclasses must supply the name, protocol, IP and port. The
 * optional settings default to no IP mode restriction, no registration and one acceptor.
 */
package com.huawei.bsp.deploy.def;

/**
 * Web服务器的一个连接器（监听地址）。
 */
public abstract class ServerConnector {
    public abstract String getConnectorName();

    public abstract String getProtocolType();

    public abstract String getIP();

    public abstract String getPort();

    /**
     * @return 允许的IP模式（如ipv4/ipv6），null表示不限制
     */
    public String getAllowedModel() {
        return null;
    }

    public boolean isNeedRegister() {
        return false;
    }

    public int getMaxAcceptor() {
        return 1;
    }
}
