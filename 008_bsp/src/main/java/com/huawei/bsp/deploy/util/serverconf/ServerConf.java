/*
 * Mutable holder for one web server's name, its free-form properties, its connectors keyed by name
 * and its response headers keyed by header name.
 */
package com.huawei.bsp.deploy.util.serverconf;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 一个webserver的配置：属性、连接器和响应头。
 */
public class ServerConf {
    private String name;

    private Map<String, String> properties = new HashMap<String, String>();

    /**
     * LinkedHashMap keeps connectors in insertion order; the getters return the live maps, so
     * callers fill them directly.
     */
    private Map<String, ConnectorConf> connectors = new LinkedHashMap<String, ConnectorConf>();

    private Map<String, HeaderConf> responseHeaders = new LinkedHashMap<String, HeaderConf>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public Map<String, ConnectorConf> getConnectors() {
        return connectors;
    }

    public Map<String, HeaderConf> getResponseHeaders() {
        return responseHeaders;
    }

    /**
     * A repeated header name replaces the earlier entry but keeps that entry's original position
     * in the map.
     */
    public void addResponseHeader(String headerName, HeaderConf headerConf) {
        responseHeaders.put(headerName, headerConf);
    }
}
