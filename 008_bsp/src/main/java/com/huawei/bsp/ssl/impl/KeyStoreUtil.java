package com.huawei.bsp.ssl.impl;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Key store helpers.
 */
public final class KeyStoreUtil {
    private KeyStoreUtil() {
    }

    /**
     * Register the BouncyCastle provider ("BC") once, for PKCS12 stores.
     */
    public static synchronized void addBouncyCastleProvider() {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }
}
