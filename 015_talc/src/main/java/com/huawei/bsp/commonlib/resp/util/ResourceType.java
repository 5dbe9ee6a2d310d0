package com.huawei.bsp.commonlib.resp.util;

/**
 * resources reached over RESP, named as in the app version file
 */
public enum ResourceType {
    /**
     * the woodpecker (talc) agent
     */
    WOODPECKER("woodpeckeragent");

    private final String type;

    ResourceType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
