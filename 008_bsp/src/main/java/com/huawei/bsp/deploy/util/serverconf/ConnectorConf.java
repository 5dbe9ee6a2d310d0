/*
 * Mutable holder for one connector's name, type, allowed IP mode and free-form string properties.
 */
package com.huawei.bsp.deploy.util.serverconf;

import java.util.HashMap;
import java.util.Map;

/**
 * webserver的一个连接器配置。
 */
public class ConnectorConf {
    private String name;

    private String type;

    private String allowedModel;

    /**
     * The map starts empty and is never null. getProperties returns this live map, so callers add
     * entries by putting into it, and getProperty returns null for an absent key.
     */
    private Map<String, String> properties = new HashMap<String, String>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAllowedModel() {
        return allowedModel;
    }

    public void setAllowedModel(String allowedModel) {
        this.allowedModel = allowedModel;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public String getProperty(String key) {
        return properties.get(key);
    }
}
