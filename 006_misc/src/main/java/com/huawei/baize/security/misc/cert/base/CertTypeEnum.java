/*
 * Lists the supported key store formats, each pairing a type name, PKCS12 or JKS, with its file
 * suffix, .p12 or .jks.
 */
package com.huawei.baize.security.misc.cert.base;

/**
 * 证书库类型 枚举值: KeyStore类型及文件后缀
 */
public enum CertTypeEnum {
    PKCS12("PKCS12", ".p12"), JKS("JKS", ".jks");

    private final String value;

    private final String suffix;

    CertTypeEnum(String value, String suffix) {
        this.value = value;
        this.suffix = suffix;
    }

    public String getValue() {
        return this.value;
    }

    public String getSuffix() {
        return this.suffix;
    }
}
