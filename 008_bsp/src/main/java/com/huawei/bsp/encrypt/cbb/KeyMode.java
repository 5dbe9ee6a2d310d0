package com.huawei.bsp.encrypt.cbb;

/**
 * Key mode asked for by a remote-key caller: as the environment says, KMC, or the local CloudSOP keys.
 */
public enum KeyMode {
    DEFAULT,
    KMC,
    CLOUDSOP
}
