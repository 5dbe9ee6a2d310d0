/*
 * Stand-in for Huawei's KMC crypto library (com.huawei.kmc, not part of Security and not published): the algorithm
 * ids CipherUtil puts into the KMC properties.
 */
package com.huawei.kmc.common;

/**
 * HMAC algorithms of KMC's SDP API.
 */
public enum HmacAlgorithm {
    HMAC_SM3(2052);

    private final int alg;

    HmacAlgorithm(int alg) {
        this.alg = alg;
    }

    public int getSdpAlg() {
        return alg;
    }
}
