/*
 * Abstract description of a REST server endpoint, exposing its IP and port as strings.
 */
package com.huawei.bsp.deploy.def;

public abstract class RestFulServerInfo {
    public abstract String getIP();

    public abstract String getPort();
}
