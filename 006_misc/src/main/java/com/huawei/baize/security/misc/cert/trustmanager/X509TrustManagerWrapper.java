/*
 * Delegates X509TrustManager calls to a wrapped manager and adds an authPeer flag; subclasses
 * change it through setAuthPeer to switch peer authentication off.
 */
package com.huawei.baize.security.misc.cert.trustmanager;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * x509证书管理类<br>
 * 提供带证书校验的TrustManager包装
 */
public class X509TrustManagerWrapper implements X509TrustManager {
    private final X509TrustManager trustManager;

    /**
     * Defaults to true, so peer chains are validated unless a subclass turns the flag off.
     */
    private boolean bAuthPeer = true;

    public X509TrustManagerWrapper(X509TrustManager wrappedTrustManager) {
        trustManager = wrappedTrustManager;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] cerChain, String authType) throws CertificateException {
        // Client chains go straight to the wrapped manager here; the authPeer test for client
        // checks sits in the X509TrustManagerCRL override.
        trustManager.checkClientTrusted(cerChain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] cerChain, String authType) throws CertificateException {
        // With the flag off, server chains are accepted without calling the wrapped manager.
        if (authPeer()) {
            trustManager.checkServerTrusted(cerChain, authType);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return trustManager.getAcceptedIssuers();
    }

    public boolean authPeer() {
        return bAuthPeer;
    }


    protected void setAuthPeer(boolean auth) {
        bAuthPeer = auth;
    }
}
