/*
 * Picks the command set for a key algorithm: RSA maps to the RsaContent instance and EC maps to
 * the EcContent instance.
 */
package com.huawei.aamonitor.cert.constant;

import com.huawei.aamonitor.cert.CertEncryptType;

/**
 * 证书命令工厂类
 */
public final class ContentFactory {
    private ContentFactory() {
    }

    /**
     * 根据证书加密类型获取命令
     *
     * @param encryptType 证书加密类型
     * @return BaseCertCommand
     */
    public static BaseCertCommand getContent(CertEncryptType encryptType) {
        if (encryptType == CertEncryptType.RSA) {
            return RsaContent.getInstance();
        } else if (encryptType == CertEncryptType.EC) {
            return EcContent.getInstance();
        } else {
            // Reached only for null, since both enum constants are handled above.
            throw new IllegalArgumentException();
        }
    }
}
