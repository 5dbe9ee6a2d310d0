/*
 * Optional callback that X509TrustManagerCRL calls right after default chain validation, letting
 * the application reject a chain by throwing.
 */
package com.huawei.baize.security.misc.cert.trustmanager;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * 证书校验接口<br>
 * 上层应用根据业务实现此接口<br>
 * 未设置ICertCheck,只进行证书的crl校验<br>
 */
public interface ICertCheck {
    void checkServerTrusted(X509Certificate[] x509Certificates) throws CertificateException;

    void checkClientTrusted(X509Certificate[] x509Certificates) throws CertificateException;
}
