/*
 * Optional callback that X509TrustManagerCRL calls after default chain validation and ICertCheck,
 * letting the application reject a chain by throwing.
 */
package com.huawei.baize.security.misc.cert.trustmanager;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * 证书吊销列表校验接口<br>
 * 上层应用根据业务实现此接口<br>
 * 如果未设置ICRLCheck,只进行证书的crl校验<br>
 */
public interface ICRLCheck {
    void checkServerCRL(X509Certificate[] x509Certificates) throws CertificateException;

    void checkClientCRL(X509Certificate[] x509Certificates) throws CertificateException;
}
