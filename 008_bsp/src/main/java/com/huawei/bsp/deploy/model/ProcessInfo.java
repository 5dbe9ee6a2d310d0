/*
 * Holds what the app version file says about one process: its name, named ip/port endpoints, an
 * optional list of MQ addresses, and socket resources keyed by name. AppVersionJson fills it while
 * parsing and AppVersionUtil reads it, e.g. the "local" endpoint for the process port.
 */
package com.huawei.bsp.deploy.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProcessInfo {

    private String name;

    /**
     * Keyed by the JSON field name, e.g. "local" or "IR"; setting the same key again replaces the
     * pair.
     */
    private Map<String, IpPortPair> value = new HashMap<String, IpPortPair>();

    private List<IpPortPair> mqAddress = null;

    /**
     * AppVersionJson stores these keys in lowercase, so lookups must lowercase the name too.
     */
    private Map<String, ResourceMeta> resources = new HashMap<String, ResourceMeta>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, IpPortPair> getValue() {
        return value;
    }

    public void setValue(Map<String, IpPortPair> value) {
        this.value = value;
    }

    public void setMQAddress(List<IpPortPair> mqAddresses) {
        this.mqAddress = mqAddresses;
    }

    public List<IpPortPair> getMQAddress() {
        return this.mqAddress;
    }

    public void setValue(String k, String ip, String port) {
        value.put(k, new IpPortPair(ip, port));
    }

    public ResourceMeta getResourceMeta(String resourceName) {
        return this.resources.get(resourceName);
    }

    public void setResourceMeta(String resourceName, ResourceMeta resourceMeta) {
        this.resources.put(resourceName, resourceMeta);
    }
}
