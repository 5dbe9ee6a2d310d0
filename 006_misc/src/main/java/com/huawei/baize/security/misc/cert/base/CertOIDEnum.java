/*
 * Holds X.509 extension OID strings: the subject key identifier and the authority key identifier.
 */
package com.huawei.baize.security.misc.cert.base;

/**
 * 证书属性oid枚举值
 */
public enum CertOIDEnum {
    SUBJECT_KEY_FLAG("2.5.29.14"), ISSUER_KEY_FLAG("2.5.29.35");

    private final String value;

    CertOIDEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
