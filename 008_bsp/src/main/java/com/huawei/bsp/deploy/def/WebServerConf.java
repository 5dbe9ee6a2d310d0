/*
 * Abstract web server configuration: subclasses name the server and list its connectors. They may
 * override the defaults of 200 threads, a queue of 1000, no IP whitelist and no web pool.
 */
package com.huawei.bsp.deploy.def;

import java.util.List;

/**
 * 一个Web服务器的配置。
 */
public abstract class WebServerConf {
    public abstract String getName();

    public abstract List<ServerConnector> getConnectors();

    public int getMaxThread() {
        return 200;
    }

    public int getMaxQueue() {
        return 1000;
    }

    public boolean enableIpWhite() {
        return false;
    }

    public String getIpWhiteListString() {
        return "";
    }

    public boolean isUseWebPool() {
        return false;
    }

    public int getUseWebPoolNum() {
        return 0;
    }
}
