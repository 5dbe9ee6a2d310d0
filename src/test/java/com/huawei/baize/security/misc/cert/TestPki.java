/*
 * Builds a small certificate authority in memory for tests. The constructor makes a self-signed
 * root certificate over fresh RSA keys. leaf and crl then sign certificates and revocation lists
 * with that same CA private key. Every certificate gets its validity window from builder. The
 * issuer name CN=Test CA is written out in three places and has to stay equal to the CA subject,
 * so that leaves and CRLs name the CA as their issuer.
 */
package com.huawei.baize.security.misc.cert;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Test certificates made at run time: a root CA, leaf certificates it signs, and its CRLs. */
public final class TestPki {
    /**
     * Milliseconds in one day (24 × 60 × 60 × 1000), used for certificate validity and the CRL
     * next-update time.
     */
    private static final long DAY = 86_400_000L;

    /**
     * Field initialisers run before the constructor body, so the key pair already exists when the
     * constructor signs the root; each TestPki has its own pair.
     */
    public final KeyPair caKeys = newKeys();

    public final X509Certificate ca;

    public TestPki() throws Exception {
        JcaX509ExtensionUtils ext = new JcaX509ExtensionUtils();
        X500Name name = new X500Name("CN=Test CA");
        // Issuer and subject are the same name and the certificate is signed with its own private
        // key, so it is self-signed with serial 1.
        JcaX509v3CertificateBuilder b = builder(name, BigInteger.ONE, name, caKeys.getPublic());
        // Critical basic constraints with cA true let path validation accept this certificate as
        // an issuer of other certificates.
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        // keyCertSign lets the key sign leaf certificates and cRLSign lets it sign the lists built
        // by crl.
        b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        // The subject key identifier is computed from the CA public key; leaf copies it into its
        // authority key identifier.
        b.addExtension(Extension.subjectKeyIdentifier, false, ext.createSubjectKeyIdentifier(caKeys.getPublic()));
        ca = new JcaX509CertificateConverter().getCertificate(b.build(signer(caKeys.getPrivate())));
    }

    /**
     * Creates a 2048-bit RSA pair and rethrows any checked failure unchecked, which lets it be
     * called from a field initialiser.
     */
    public static KeyPair newKeys() {
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048);
            return gen.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A leaf certificate for "CN=cn" signed by the CA, with the CA's key id as authority key id. */
    public X509Certificate leaf(String cn, long serial, KeyPair keys) throws Exception {
        // No basic constraints or key usage are added, so the only extension the leaf carries is
        // the authority key identifier.
        JcaX509v3CertificateBuilder b = builder(new X500Name("CN=Test CA"), BigInteger.valueOf(serial),
            new X500Name("CN=" + cn), keys.getPublic());
        b.addExtension(Extension.authorityKeyIdentifier, false,
            new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(ca));
        return new JcaX509CertificateConverter().getCertificate(b.build(signer(caKeys.getPrivate())));
    }

    /** A CRL of the CA, valid for a day, revoking the given serials. */
    public X509CRL crl(long... revoked) throws Exception {
        Date now = new Date();
        // thisUpdate and every entry's revocation date are the same instant. With no arguments the
        // list revokes nothing: crl() revokes none, while crl(7) revokes the leaf with serial 7.
        X509v2CRLBuilder b = new X509v2CRLBuilder(new X500Name("CN=Test CA"), now);
        b.setNextUpdate(new Date(now.getTime() + DAY));
        for (long serial : revoked) {
            b.addCRLEntry(BigInteger.valueOf(serial), now, CRLReason.keyCompromise);
        }
        return new JcaX509CRLConverter().getCRL(b.build(signer(caKeys.getPrivate())));
    }

    /**
     * Validity runs from now − DAY to now + 30 × DAY, which is 2,592,000,000 ms after now; DAY is
     * a long, so the product is computed as a long.
     */
    private static JcaX509v3CertificateBuilder builder(X500Name issuer, BigInteger serial, X500Name subject,
        PublicKey key) {
        long now = System.currentTimeMillis();
        return new JcaX509v3CertificateBuilder(issuer, serial, new Date(now - DAY), new Date(now + 30 * DAY),
            subject, key);
    }

    /**
     * SHA256withRSA requires an RSA private key, which is what newKeys produces.
     */
    private static ContentSigner signer(PrivateKey key) throws Exception {
        return new JcaContentSignerBuilder("SHA256withRSA").build(key);
    }
}
