/*
 * Stand-in for Huawei's KMC crypto library (com.huawei.kmc, not part of Security and not published): the algorithm
 * ids CipherUtil puts into the KMC properties.
 */
package com.huawei.kmc.common;

/**
 * Symmetric algorithms of KMC's SDP (encrypt/decrypt) API.
 */
public enum SdpAlgorithm {
    SM4_CTR(12);

    private final int alg;

    SdpAlgorithm(int alg) {
        this.alg = alg;
    }

    public int getSdpAlg() {
        return alg;
    }
}
