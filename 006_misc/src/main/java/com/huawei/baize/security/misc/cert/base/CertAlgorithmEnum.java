/*
 * Maps each hash algorithm constant to the standard Java Security algorithm name that getValue
 * returns.
 */
package com.huawei.baize.security.misc.cert.base;

/**
 * 证书哈希算法签名算法 枚举值
 */
public enum CertAlgorithmEnum {
    HASH_SHA256("SHA-256"), HASH_SHA1("SHA-1"), HASH_MD5("MD5");

    private final String value;

    CertAlgorithmEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
