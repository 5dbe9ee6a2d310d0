/*
 * A CertificateException subtype whose messages come from the constants below, so any handler
 * catching the standard certificate exception also catches these check failures.
 */
package com.huawei.baize.security.misc.cert.base;

import java.security.cert.CertificateException;

/**
 * 证书校验异常类
 */
public class CertCheckException extends CertificateException {
    /**
     * Shared message texts for certificate checks; SecureX509TrustManager throws ERROR_LOAD
     * whenever building its in-memory trust store fails.
     */
    public static final String ERROR_LOAD = "certificate load fail";
    public static final String ERROR_STORE = "certificate store fail";
    public static final String ERROR_VERSION = "certificate version is not x509 v3";
    public static final String ERROR_SIG_ALG = "certificate sig alg name or key error";
    public static final String ERROR_OUT_OF_DATE = "certificate out of date";
    public static final String ERROR_NOT_CA = "certificate not ca cert";
    public static final String ERROR_NOT_ROOT = "certificate not root cert";
    public static final String ERROR_NO_ISSUE = "certificate issuer not find";
    public static final String ERROR_IN_CRL = "certificate is in crl";
    public static final String ERROR_VERIFY = "certificate verify fail";

    private static final long serialVersionUID = 1L;

    public CertCheckException(String msg) {
        super(msg);
    }

    /**
     * Keeps the underlying cause attached, as the CRL check does when setting issuer names fails.
     */
    public CertCheckException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
