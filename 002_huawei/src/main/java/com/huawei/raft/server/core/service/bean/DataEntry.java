/*
 * Carries one key/value pair and an optional ttl as a mutable bean with getters, setters and three
 * constructors; ttl stays null unless the three-argument constructor or setTtl supplies it.
 */
package com.huawei.raft.server.core.service.bean;

/**
 * description: key/value entry of a request, with an optional ttl in seconds
 *
 */
public class DataEntry {
    private String key;

    private String value;

    /**
     * Boxed so that null can mean that no ttl was given.
     */
    private Integer ttl;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public Integer getTtl() {
        return ttl;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setTtl(Integer ttl) {
        this.ttl = ttl;
    }

    public DataEntry() {
    }

    public DataEntry(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public DataEntry(String key, String value, Integer ttl) {
        this.key = key;
        this.value = value;
        this.ttl = ttl;
    }
}
