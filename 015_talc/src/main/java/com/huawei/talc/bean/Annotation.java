/*
 * One timed event of a span. It records the host where it happened, a timestamp and the event
 * value.
 */
package com.huawei.talc.bean;

/**
 * Span时间点：cs/sr/ss/cr
 */
public class Annotation {
    private HostInfo host;
    /**
     * Defaults to 0 when unset; the unit is left to the code that fills it.
     */
    private long timestamp;
    private String value;

    public HostInfo getHost() {
        return host;
    }

    public void setHost(HostInfo host) {
        this.host = host;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
