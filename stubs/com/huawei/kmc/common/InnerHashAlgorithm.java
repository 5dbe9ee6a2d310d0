/*
 * Stand-in for Huawei's KMC crypto library (com.huawei.kmc, not part of Security and not published): the algorithm
 * ids CipherUtil puts into the KMC properties.
 */
package com.huawei.kmc.common;

/**
 * Hash algorithms of KMC's key store.
 */
public enum InnerHashAlgorithm {
    HASH_SM3(1028);

    private final int alg;

    InnerHashAlgorithm(int alg) {
        this.alg = alg;
    }

    public int getHashAlg() {
        return alg;
    }
}
