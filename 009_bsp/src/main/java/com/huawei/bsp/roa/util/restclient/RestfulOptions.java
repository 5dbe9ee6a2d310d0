/*
 * Mutable options bean that HttpRest reads while building a request; fields left unset stay null
 * or zero, meaning no host, no explicit port and no timeout.
 */
package com.huawei.bsp.roa.util.restclient;

/**
 * REST调用的选项：服务路径不是绝对URL时使用的主机与端口，以及调用超时（毫秒，0为不限）
 *
 */
public class RestfulOptions {

    private String host;

    private int port;

    private int restTimeout;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getRestTimeout() {
        return restTimeout;
    }

    public void setRestTimeout(int restTimeout) {
        this.restTimeout = restTimeout;
    }
}
