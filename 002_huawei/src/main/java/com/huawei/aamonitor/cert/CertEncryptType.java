/*
 * Maps short algorithm names to certificate key algorithms, with RSA as the fallback.
 */
package com.huawei.aamonitor.cert;

import java.util.Arrays;

/**
 * 证书算法枚举
 */
public enum CertEncryptType {
    /**
     * RSA加密
     */
    RSA("rsa"),
    /**
     * EC加密
     */
    EC("ecc");

    private final String name;

    /**
     * 根据名称获取对象
     *
     * @param name 证书加密算法名称
     * @return CertEncryptType 证书加密算法对象
     */
    public static CertEncryptType getByName(String name) {
        // Matching is exact and case-sensitive on the stored name: "ecc" gives EC, while "EC",
        // "RSA", null or any unknown name gives RSA.
        return Arrays.stream(CertEncryptType.values()).filter(certEncryptType ->
                        certEncryptType.getName().equals(name))
                .findFirst()
                .orElse(RSA);
    }

    CertEncryptType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
