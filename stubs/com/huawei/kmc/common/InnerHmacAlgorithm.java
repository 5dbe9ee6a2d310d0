/*
 * Stand-in for Huawei's KMC crypto library (com.huawei.kmc, not part of Security and not published): the algorithm
 * ids CipherUtil puts into the KMC properties.
 */
package com.huawei.kmc.common;

/**
 * HMAC algorithms KMC checks its key store with.
 */
public enum InnerHmacAlgorithm {
    HMAC_SM3(2052);

    private final int alg;

    InnerHmacAlgorithm(int alg) {
        this.alg = alg;
    }

    public int getHmacAlg() {
        return alg;
    }
}
