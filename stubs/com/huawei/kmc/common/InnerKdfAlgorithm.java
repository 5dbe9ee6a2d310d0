/*
 * Stand-in for Huawei's KMC crypto library (com.huawei.kmc, not part of Security and not published): the algorithm
 * ids CipherUtil puts into the KMC properties.
 */
package com.huawei.kmc.common;

/**
 * Key derivation algorithms of KMC's key store.
 */
public enum InnerKdfAlgorithm {
    PBKDF2_HMAC_SM3(2052);

    private final int alg;

    InnerKdfAlgorithm(int alg) {
        this.alg = alg;
    }

    public int getKdfAlg() {
        return alg;
    }
}
