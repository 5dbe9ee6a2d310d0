package com.huawei.bsp.encrypt.cbb;

/**
 * Encryption type in force: KMC 1.0, KMC 2.0 or the local CloudSOP key files.
 */
public enum EncryptType {
    KMC1,
    KMC2,
    CLOUDSOP
}
