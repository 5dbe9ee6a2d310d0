/*
 * Key and recursive flag of a watch, parsed from a watch request's content. DataHandleServiceImpl
 * uses it as the map key under which the pending watch item is stored and removed.
 */
package com.huawei.raft.server.core.service.bean;

/**
 * description: watch info
 *
 */
public class WatchInfo {
    private String key;

    private boolean recursive;

    public String getKey() {
        return key;
    }

    public boolean isRecursive() {
        return recursive;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }

    public WatchInfo() {
    }

    public WatchInfo(String key, boolean recursive) {
        this.key = key;
        this.recursive = recursive;
    }
}
