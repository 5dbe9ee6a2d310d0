/*
 * Loads a keystore file with the given password and reports whether any X.509 certificate in it is
 * past its notAfter date. A failure to read or parse the store is logged and also reported as
 * expired, so callers get true both for an expired certificate and for a store that could not be
 * checked. getKeyStore picks the provider: PKCS12 stores go through the BC provider after it is
 * registered, and other types use the platform default.
 */
package com.huawei.bsp.util;

import com.huawei.bsp.deploy.util.FileUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.ssl.impl.KeyStoreUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

/**
 *   Certificate Util
 */
public class CertificateUtil {

    private static final OssLog LOG = OssLogFactory.getLogger(CertificateUtil.class);

    /**
     * Determine if the certificate has expired
     *
     * @param keyStoreName key store name
     * @param keyStoreType key store type
     * @param passWord cert password
     * @return true if expired
     */
    public static boolean isCertificateExpired(String keyStoreName, String keyStoreType, String passWord) {

        KeyStore keyStore = null;
        File file = FileUtil.getFile(keyStoreName);
        try (final FileInputStream fileStream = FileUtil.getFileInputStream(file)) {
            keyStore = getKeyStore(keyStoreType);
            // Calling toCharArray means a null password throws NullPointerException, which none of
            // the catch clauses handle.
            keyStore.load(fileStream, passWord.toCharArray());
            final Enumeration<String>  aliases = keyStore.aliases();

            // loop all certificates, return true if the current date is after a certificate's notAfter date
            while (aliases.hasMoreElements()) {
                final String keyAlias = aliases.nextElement();
                final Certificate certificate = keyStore.getCertificate(keyAlias);
                if (certificate instanceof X509Certificate) {
                    final X509Certificate x509 = (X509Certificate) certificate;
                    // Because the test is strictly after, a certificate whose notAfter equals the
                    // current instant still counts as valid.
                    final Date date = new Date();
                    if (date.after(x509.getNotAfter())) {
                        return true;
                    }
                }
            }
            // Reached when no X.509 entry has expired, which includes an empty store and one
            // holding only non-X.509 entries.
            return false;
        } catch (IOException ioException) {
            LOG.error("Certificate load has some ioException {}", ioException.getMessage());
            // A store that cannot be read is treated as expired rather than valid.
            return true;
        } catch (NoSuchAlgorithmException | NoSuchProviderException | CertificateException | KeyStoreException e) {
            LOG.error("Certificate Expired has some error {}", e.getMessage());
            return true;
        }
    }

    private static KeyStore getKeyStore(String keyStoreType) throws NoSuchProviderException, KeyStoreException {

        if ("PKCS12".equals(keyStoreType)) {
            KeyStoreUtil.addBouncyCastleProvider();
            // The provider is registered first because getInstance with a provider name throws
            // NoSuchProviderException if no provider called "BC" is installed.
            return KeyStore.getInstance(keyStoreType, "BC");
        }
        return KeyStore.getInstance(keyStoreType);
    }

}
