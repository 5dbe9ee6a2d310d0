/*
 * Exercises certificate loading, storing, checking and parsing against a small test PKI that is
 * built once for the class. The same number 7 is passed to leaf and to crl. The tests expect
 * crl(7) to revoke the leaf and crl() not to. Key stores are written once for each CertTypeEnum
 * value and read back through two loader methods.
 */
package com.huawei.baize.security.misc.cert;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.baize.security.misc.cert.base.CertAlgorithmEnum;
import com.huawei.baize.security.misc.cert.base.CertCheckException;
import com.huawei.baize.security.misc.cert.base.CertTypeEnum;
import com.huawei.baize.security.misc.io.InValidPathException;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertificateJobsTest {
    /**
     * Used as both the key store password and the private key password in every store written
     * here.
     */
    private static final char[] PWD = "Changeit_123".toCharArray();

    private static TestPki pki;

    private static KeyPair leafKeys;

    private static X509Certificate leaf;

    /**
     * JUnit gives each test its own temporary directory, so files written by one test do not
     * affect the other.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void pki() throws Exception {
        pki = new TestPki();
        leafKeys = TestPki.newKeys();
        leaf = pki.leaf("server", 7, leafKeys);
    }

    @Test
    void loadAndStoreCertsCrlsAndKeyStores() throws Exception {
        String pem = dir.resolve("chain.pem").toString();
        CertificateLoader.storeCerts(new Certificate[] {leaf, pki.ca}, pem);
        // The certificates come back in stored order, leaf then CA; the PEM file is read with no
        // password.
        assertArrayEquals(new X509Certificate[] {leaf, pki.ca}, CertificateLoader.loadCerts(pem, null));
        Path der = dir.resolve("ca.der");
        Files.write(der, pki.ca.getEncoded());
        // A single DER-encoded certificate is read by the same loader without a password.
        assertEquals(pki.ca, CertificateLoader.loadCerts(der.toString())[0]);

        String crl = dir.resolve("ca.crl").toString();
        CertificateLoader.storeCRLs(new X509CRL[] {pki.crl(7)}, crl);
        assertTrue(CertificateLoader.loadCRL(crl).isRevoked(leaf));

        // One key store is written and read back for each enum type, using that type's file
        // suffix, so a new enum value is covered without changing the test.
        for (CertTypeEnum type : CertTypeEnum.values()) {
            KeyStore ks = KeyStore.getInstance(type.getValue());
            // load(null, null) initializes an empty key store, which setKeyEntry needs first.
            ks.load(null, null);
            ks.setKeyEntry("server", leafKeys.getPrivate(), PWD, new Certificate[] {leaf, pki.ca});
            String file = dir.resolve("server" + type.getSuffix()).toString();
            CertificateLoader.storeKeyStore(ks, PWD, file);
            assertTrue(Arrays.asList(CertificateLoader.loadCerts(file, PWD)).contains(leaf), type.name());
            assertTrue(CertificateLoader.loadKeyStore(file, type, PWD).isKeyEntry("server"));
        }
        // A one-byte file is not a valid key store, so loading it fails with CertCheckException.
        try (OutputStream out = Files.newOutputStream(dir.resolve("bad.p12"))) {
            out.write(1);
        }
        assertThrows(CertCheckException.class, () -> CertificateLoader.loadCerts(dir + "/bad.p12", PWD));
        // The path contains .., and the loader rejects it with InValidPathException.
        assertThrows(InValidPathException.class, () -> CertificateLoader.loadCerts(dir + "/../x/ca.der", null));
    }

    @Test
    void checkAndParseCerts() throws Exception {
        assertTrue(CertificateChecker.checkRootCA(pki.ca));
        assertFalse(CertificateChecker.checkRootCA(leaf));
        // The chain form accepts the leaf followed by its CA.
        assertDoesNotThrow(() -> CertificateChecker.checkRootCA(new X509Certificate[] {leaf, pki.ca}));
        CertificateChecker.checkDate(leaf);
        CertificateChecker.checkAlgorithm(leaf);
        CertificateChecker.checkVersion(leaf);
        CertificateChecker.checkKeyFlag(leaf, pki.ca);
        CertificateChecker.checkCertRevoked(pki.crl(), leaf);
        assertThrows(CertCheckException.class, () -> CertificateChecker.checkCertRevoked(pki.crl(7), leaf));
        assertThrows(CertCheckException.class, () -> CertificateChecker.checkDate(leaf, 60));
        // With the arguments swapped the check fails: the leaf cannot act as issuer of the CA.
        assertThrows(CertCheckException.class, () -> CertificateChecker.checkKeyFlag(pki.ca, leaf));

        assertEquals(pki.ca, CertificateParser.getIssuerCert(leaf, new X509Certificate[] {leaf, pki.ca}));
        assertEquals("server", CertificateParser.getCommonName(leaf));
        // A SHA-256 digest is 32 bytes, so its hex fingerprint is 64 characters.
        assertEquals(64, CertificateParser.getFingerPrint(leaf, CertAlgorithmEnum.HASH_SHA256).length());
    }
}
