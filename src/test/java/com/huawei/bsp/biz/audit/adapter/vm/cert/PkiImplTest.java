/*
 * Builds a CA and a token-signer certificate, serves both as PEM through a PlatformStubServer
 * whose URL goes into a system property, then decodes tokens built by token() through the IPki
 * adapter. Each token is a CMS signed-data message that encapsulates the JSON and carries the
 * signer certificate, Base64-encoded with '/' replaced by '-'. Deleting the certificate directory
 * first makes the adapter store fresh copies, and the test checks owner-only permissions on both
 * the stored file and its directory.
 */
package com.huawei.bsp.biz.audit.adapter.vm.cert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.huawei.bsp.biz.audit.api.AdapterFactory;
import com.huawei.bsp.biz.audit.api.IPki;
import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.platformstub.CertificateEndpoint;
import com.huawei.platformstub.PlatformStubServer;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.Test;

/**
 * PkiImpl (found through AdapterFactory) downloads the certificates from the unisess stand-in when they are
 * absent, then verifies a CMS-signed token against them; a token signed by another key gives nothing.
 */
class PkiImplTest {
    /**
     * Milliseconds in one day; the certificates built by cert are valid from one day before to one
     * day after creation.
     */
    private static final long DAY = 86_400_000L;

    @Test
    void verifiesTokenAgainstDownloadedCertificates() throws Exception {
        // The certificate directory sits under the application share directory and is deleted so
        // no earlier copy is reused.
        File certDir = new File(DefaultEnvUtil.getAppShareDir(), "etc/authconf/certificates");
        FileUtils.deleteDirectory(certDir);
        KeyPair caKeys = keys();
        KeyPair signerKeys = keys();
        // The CA is self-signed; the signer certificate is issued and signed by the CA keys.
        X509Certificate ca = cert("CN=Test CA", caKeys, "CN=Test CA", caKeys, true);
        X509Certificate signer = cert("CN=Test CA", caKeys, "CN=token signer", signerKeys, false);
        // The JSON must come back unchanged from a valid token.
        String json = "{\"token\":{\"user\":{\"domain\":{\"id\":\"d1\",\"name\":\"dom\"}}}}";

        // Port 0 picks a free port, and try-with-resources closes the server when the test ends.
        try (PlatformStubServer stub = new PlatformStubServer("127.0.0.1", 0).defaultEndpoints().start()) {
            // The server URL is set before AdapterFactory.getPki is called.
            System.setProperty(PlatformStubServer.CLIENT_SETTING, stub.url());
            // The server offers the CA certificate first, then the signer certificate.
            stub.endpoint(CertificateEndpoint.class).setCertificates(pem(ca), pem(signer));
            IPki pki = AdapterFactory.getPki();

            // By the time this call returns, signing_cert.pem has been written with the
            // permissions checked next.
            assertEquals(json, pki.pkiCms2Plain(token(json, signer, signerKeys), true));
            // The file is readable and writable only by its owner, and the directory is accessible
            // only by its owner.
            assertEquals("rw-------", PosixFilePermissions.toString(
                Files.getPosixFilePermissions(new File(certDir, "signing_cert.pem").toPath())));
            assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(certDir.toPath())));

            KeyPair rogueKeys = keys();
            // A self-signed certificate outside the CA chain gives null rather than an exception.
            X509Certificate rogue = cert("CN=rogue", rogueKeys, "CN=rogue", rogueKeys, false);
            assertNull(pki.pkiCms2Plain(token(json, rogue, rogueKeys), true));
            // the signer's certificate without its signature
            assertNull(pki.pkiCms2Plain(token(json, signer, null), true));
        }
    }

    /**
     * Fresh 2048-bit RSA pair for each certificate role.
     */
    private static KeyPair keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /**
     * isCa sets the cA flag and chooses keyCertSign or digitalSignature as the key usage; both
     * extensions are marked critical.
     */
    private static X509Certificate cert(String issuer, KeyPair issuerKeys, String subject, KeyPair subjectKeys,
        boolean isCa) throws Exception {
        long now = System.currentTimeMillis();
        // The serial is the current time in milliseconds, and validity is now − DAY to now + DAY.
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
            BigInteger.valueOf(now), new Date(now - DAY), new Date(now + DAY), new X500Name(subject),
            subjectKeys.getPublic());
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(isCa));
        builder.addExtension(Extension.keyUsage, true,
            new KeyUsage(isCa ? KeyUsage.keyCertSign : KeyUsage.digitalSignature));
        return new JcaX509CertificateConverter().getCertificate(
            builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.getPrivate())));
    }

    /**
     * MIME Base64 with 64-character lines and "\n" separators; the encoder adds no final line
     * break, so one is added before the END line.
     */
    private static String pem(X509Certificate cert) throws Exception {
        return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
            .encodeToString(cert.getEncoded()) + "\n-----END CERTIFICATE-----\n";
    }

    /**
     * With keys null, no SignerInfo is added, so the token carries the certificate but no
     * signature. Passing true to generate puts the content inside the message.
     */
    private static String token(String content, X509Certificate signer, KeyPair keys) throws Exception {
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        if (keys != null) {
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                new JcaDigestCalculatorProviderBuilder().build())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()), signer));
        }
        generator.addCertificate(new JcaX509CertificateHolder(signer));
        byte[] cms = generator.generate(new CMSProcessableByteArray(content.getBytes(StandardCharsets.UTF_8)), true)
            .getEncoded();
        // The result is standard Base64 with every '/' turned into '-', so "ab/c" becomes "ab-c";
        // '+' and '=' are left as they are.
        return Base64.getEncoder().encodeToString(cms).replace('/', '-');
    }
}
