/*
 * Mutable holder pairing a zone identifier with an integer offset; they stay null and zero until
 * their setters run.
 */
package com.huawei.bsp.model;

public class ZoneInfo {
    private String zoneId;
    private int zoneOffset;

    public ZoneInfo() {
    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    public String getZoneId() {
        return this.zoneId;
    }

    public void setZoneOffset(int zoneOffset) {
        this.zoneOffset = zoneOffset;
    }

    public int getZoneOffset() {
        return this.zoneOffset;
    }
}
