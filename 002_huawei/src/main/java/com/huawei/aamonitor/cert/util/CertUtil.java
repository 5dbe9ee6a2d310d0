/*
 * Converts a PKCS12 file into a JKS file using the Bouncy Castle provider. Each private key entry
 * and its certificate chain are copied under the same alias. Both the keys and the store are
 * protected with the JKS password. Every checked failure from reading, converting or writing is
 * wrapped in a CertException.
 */
package com.huawei.aamonitor.cert.util;

import com.huawei.aamonitor.exception.CertException;
import com.huawei.aamonitor.exception.FileException;
import com.huawei.aamonitor.util.ExceptionStackLogger;
import com.huawei.aamonitor.util.SystemToolUtil;
import com.huawei.aamonitor.util.file.AAMFileUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * cert util
 *
 */
public final class CertUtil {
    /**
     * Private so this static helper is never instantiated.
     */
    private CertUtil() {}

    /**
     * p12 to jks
     *
     * @param p12FilePath p12 file path
     * @param p12Pwd      p12 password
     * @param jksFilePath jks file path
     * @param jksPwd      jks password
     * @throws FileException if delete jks file fail
     * @throws CertException if convert p12 to jks fail
     */
    public static void pKCS12ToJKS(String p12FilePath, char[] p12Pwd, String jksFilePath, char[] jksPwd)  throws FileException, CertException {
        AAMFileUtil.delete(jksFilePath);

        // The output file is created when the stream opens, before anything is read, so a later
        // failure leaves an empty or partly written file at jksFilePath.
        try (InputStream p12FileStream = Files.newInputStream(Paths.get(p12FilePath));
             OutputStream jksFile = Files.newOutputStream(Paths.get(jksFilePath))) {
            // addProvider ignores a provider that is already installed, so repeated calls are
            // harmless.
            Security.addProvider(new BouncyCastleProvider());
            KeyStore p12FileKeyStore = KeyStore.getInstance("PKCS12", "BC");
            p12FileKeyStore.load(p12FileStream, p12Pwd);
            KeyStore jksFileKeyStore = KeyStore.getInstance("JKS");
            // Loading with a null stream starts an empty keystore.
            jksFileKeyStore.load(null, jksPwd);
            Enumeration<String> enums = p12FileKeyStore.aliases();
            while (enums.hasMoreElements()) {
                String keyAlias = enums.nextElement();
                // Entries that hold only a certificate fail this test and are not copied.
                if (p12FileKeyStore.isKeyEntry(keyAlias)) {
                    Key key = p12FileKeyStore.getKey(keyAlias, p12Pwd);
                    Certificate[] certChain = p12FileKeyStore.getCertificateChain(keyAlias);
                    jksFileKeyStore.setKeyEntry(keyAlias, key, jksPwd, certChain);
                }
            }

            jksFileKeyStore.store(jksFile, jksPwd);

            SystemToolUtil.println("generate p12 to jks success");
        } catch (NoSuchAlgorithmException | CertificateException | KeyStoreException | UnrecoverableKeyException
                | IOException | NoSuchProviderException e) {
            throw new CertException("p12 to jks failed", ExceptionStackLogger.getCallStack(e));
        }
    }
}
