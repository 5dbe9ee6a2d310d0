/*
 * Stand-in for Huawei's KMC crypto library (com.huawei.kmc, not part of Security and not published): the algorithm
 * ids CipherUtil puts into the KMC properties.
 */
package com.huawei.kmc.common;

/**
 * Symmetric algorithms KMC protects its key store with.
 */
public enum InnerSymmAlgorithm {
    SM4_CTR(12);

    private final int alg;

    InnerSymmAlgorithm(int alg) {
        this.alg = alg;
    }

    public int getInnerSymmAlg() {
        return alg;
    }
}
