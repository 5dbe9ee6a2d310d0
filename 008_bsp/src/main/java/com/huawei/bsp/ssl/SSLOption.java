package com.huawei.bsp.ssl;

/**
 * Which SSL store directory (under $SSL_ROOT) and which key store and trust store files in it an SSL user takes;
 * the store passwords are looked up by these file names in the directory's manifest.json.
 */
public class SSLOption {
    private final String storePath;

    private final String keyStore;

    private final String trustStore;

    public SSLOption(String storePath, String keyStore, String trustStore) {
        this.storePath = storePath;
        this.keyStore = keyStore;
        this.trustStore = trustStore;
    }

    public String getStorePath() {
        return storePath;
    }

    public String getKeyStore() {
        return keyStore;
    }

    public String getTrustStore() {
        return trustStore;
    }
}
