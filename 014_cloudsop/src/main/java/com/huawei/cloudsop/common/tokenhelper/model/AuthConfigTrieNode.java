/*
 * Inner trie node keyed by one URI fragment. Its children live in a ConcurrentHashMap so that
 * concurrent inserts can share nodes through putIfAbsent.
 */
package com.huawei.cloudsop.common.tokenhelper.model;

import java.util.concurrent.ConcurrentHashMap;

public class AuthConfigTrieNode {

    String uriFragment = null;
    ConcurrentHashMap<String, AuthConfigTrieNode> children = new ConcurrentHashMap<>();
    boolean isLeaf = false;

    public AuthConfigTrieNode() {
    }

    public AuthConfigTrieNode(String urlFragment) {
        this.uriFragment = urlFragment;
    }

    public String getUriFragment() {
        return this.uriFragment;
    }
}
