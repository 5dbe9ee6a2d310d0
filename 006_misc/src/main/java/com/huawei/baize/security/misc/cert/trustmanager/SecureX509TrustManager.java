/*
 * Builds trust managers from an in-memory key store filled with the caller's trusted certificates,
 * then wraps each one in an X509TrustManagerCRL that carries the CRLs and optional callbacks.
 * getTrustManagers creates an empty JKS store, adds every certificate under a numbered alias and
 * initialises the platform default TrustManagerFactory with it. getWrappedTrustManagers then wraps
 * the result one for one. Any failure while building the store is logged and rethrown as a
 * CertCheckException with the load message, so callers see only that one exception type.
 */
package com.huawei.baize.security.misc.cert.trustmanager;

import com.huawei.baize.security.misc.cert.base.CertCheckException;
import com.huawei.baize.security.misc.cert.base.CertTypeEnum;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * x509证书管理类<br>
 * 提供带证书校验的TrustManager包装
 */
public final class SecureX509TrustManager {
    private static final Logger LOG = LoggerFactory.getLogger(SecureX509TrustManager.class);

    /**
     * Prefix for numbered key store aliases; only needs to make entries unique within the one
     * store built per call.
     */
    private static final String ALIAS_PREFIXED = "trustcert_";

    private SecureX509TrustManager() {}

    /**
     * 获取信任存储管理器
     *
     * @param trustX509Certs 信任的证书链
     * @return 信任存储管理器
     */
    private static TrustManager[] getTrustManagers(X509Certificate[] trustX509Certs) throws CertCheckException {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            KeyStore trustStore = KeyStore.getInstance(CertTypeEnum.JKS.getValue());
            // Loading with a null stream and password creates an empty key store; without this
            // call setCertificateEntry throws because the store is not initialised.
            trustStore.load(null, null);
            int index = 0;
            for (X509Certificate x509Certificate : trustX509Certs) {
                // Aliases run trustcert_0, trustcert_1 and so on, so each certificate gets its own
                // entry; reusing an alias would overwrite the earlier certificate.
                trustStore.setCertificateEntry(ALIAS_PREFIXED + index, x509Certificate);
                index++;
            }
            trustManagerFactory.init(trustStore);

            return trustManagerFactory.getTrustManagers();
        } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException e) {
            // The cause is logged here only; the thrown exception carries just the load message.
            LOG.error("getTrustManagers is error", e);
            throw new CertCheckException(CertCheckException.ERROR_LOAD);
        }
    }

    /**
     * 获取包装后的信任存储管理器
     *
     * @param trustX509Certs 信任的证书链
     * @param x509crl        证书吊销列表
     * @param certCheck      证书校验接口
     * @param crlCheck       证书吊销列表校验接口
     * @return 包装后的信任存储管理器
     */
    public static X509TrustManagerCRL[] getWrappedTrustManagers(X509Certificate[] trustX509Certs, X509CRL[] x509crl,
                                                                ICertCheck certCheck, ICRLCheck crlCheck)
            throws CertCheckException {
        TrustManager[] tManagers = getTrustManagers(trustX509Certs);

        X509TrustManagerCRL[] sManagers = new X509TrustManagerCRL[tManagers.length];

        for (int i = 0; i < tManagers.length; i++) {
            // The cast relies on the default factory's managers implementing X509TrustManager; the
            // CRL array and callbacks are shared by every wrapper created here.
            sManagers[i] = new X509TrustManagerCRL((X509TrustManager) tManagers[i], x509crl, certCheck, crlCheck);
        }
        return sManagers;
    }

    /**
     * 获取包装后的信任存储管理器
     *
     * @param trustX509Certs 信任的证书链
     * @param x509crl        证书吊销列表
     * @return 包装后的信任存储管理器
     */
    public static X509TrustManagerCRL[] getWrappedTrustManagers(X509Certificate[] trustX509Certs, X509CRL[] x509crl)
            throws CertCheckException {
        // Overload without callbacks, so only the default chain check and, when CRLs are given,
        // the built-in revocation check run.
        return getWrappedTrustManagers(trustX509Certs, x509crl, null, null);
    }
}
