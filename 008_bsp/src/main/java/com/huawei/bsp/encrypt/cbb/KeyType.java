package com.huawei.bsp.encrypt.cbb;

/**
 * Key type: root key, shared key (protected by the root key), application work key, local key (mapped to a shared
 * key or a KMC domain).
 */
public enum KeyType {
    ROOT,
    SHARE,
    APP,
    LOCAL
}
