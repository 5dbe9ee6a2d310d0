/*
 * Builds a two-level certificate chain with fresh RSA keys and uses the signing key to turn JSON
 * into CMS-signed tokens. It also provides PEM text and files of both certificates, which the code
 * under test verifies against. Keys are made per instance, so tokens from one instance do not
 * match the certificates of another. iamJson builds the token body the tests sign.
 */
package com.huawei.cloudsop.common.tokenhelper;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Date;

/**
 * A test CA with one signing certificate; signs token JSON the way the platform does
 * (openssl cms -sign -nodetach -nocerts -noattr, base64 with '/' written as '-').
 */
public final class TestCa {
    /**
     * Field initializers run before the constructor body, so both key pairs exist when the
     * certificates are built.
     */
    private final KeyPair caKeys = keys();

    private final KeyPair signKeys = keys();

    private final X509CertificateHolder caCert;

    private final X509CertificateHolder signCert;

    public TestCa() throws Exception {
        // Validity starts an hour back, so the certificates are already valid when used, and runs
        // 30 days ahead.
        Date from = Date.from(Instant.now().minus(1, ChronoUnit.HOURS));
        Date to = Date.from(Instant.now().plus(30, ChronoUnit.DAYS));
        X500Name caName = new X500Name("CN=Test Token CA");
        // Self-signed root with serial 1, marked as a CA by critical basic constraints, with key
        // usage limited to signing certificates and CRLs.
        caCert = new JcaX509v3CertificateBuilder(caName, BigInteger.ONE, from, to, caName, caKeys.getPublic())
            .addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
            .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign))
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate()));
        // Signer certificate with serial 2, issued under the CA name and signed with the CA key;
        // it carries no extensions.
        signCert = new JcaX509v3CertificateBuilder(caName, BigInteger.TWO, from, to,
            new X500Name("CN=Test Token Signer"), signKeys.getPublic())
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate()));
    }

    /**
     * Checked exceptions are wrapped so that this can run from field initializers.
     */
    private static KeyPair keys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String caPem() throws Exception {
        return pem(caCert);
    }

    public String signPem() throws Exception {
        return pem(signCert);
    }

    private static String pem(Object object) throws Exception {
        StringWriter out = new StringWriter();
        // Closing the writer flushes the PEM text into the StringWriter before it is read.
        try (JcaPEMWriter writer = new JcaPEMWriter(out)) {
            writer.writeObject(object);
        }
        return out.toString();
    }

    /**
     * writes caCert.pem and signCert.pem into dir (the names the filters use)
     */
    public Path writeCerts(Path dir) throws Exception {
        return writeCerts(dir, "caCert.pem", "signCert.pem");
    }

    /**
     * Creates dir if needed and overwrites any files that already have these names.
     */
    public Path writeCerts(Path dir, String caName, String signName) throws Exception {
        Files.createDirectories(dir);
        Files.writeString(dir.resolve(caName), caPem());
        Files.writeString(dir.resolve(signName), signPem());
        return dir;
    }

    /**
     * @return the CMS-signed token of this JSON, base64 with '/' as '-'
     */
    public String token(String json) throws Exception {
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        // A direct signature adds no signed attributes, and no certificates are put into the
        // message, so a verifier must get signCert from elsewhere.
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
            new JcaDigestCalculatorProviderBuilder().build()).setDirectSignature(true)
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(signKeys.getPrivate()), signCert));
        // true keeps the JSON encapsulated inside the signed data instead of detached.
        byte[] cms = generator.generate(new CMSProcessableByteArray(json.getBytes(StandardCharsets.UTF_8)), true)
            .getEncoded();
        // Only '/' is rewritten; '+' and '=' padding stay as standard base64 writes them.
        return Base64.getEncoder().encodeToString(cms).replace('/', '-');
    }

    /**
     * @return an IAM token JSON for the user with these roles, expiring in minutes (negative: expired)
     */
    public static String iamJson(String user, String domain, long minutes, String... roles) {
        StringBuilder roleList = new StringBuilder();
        for (String role : roles) {
            // Joins roles with commas: admin and viewer give {"name":"admin"},{"name":"viewer"},
            // and no roles give an empty list.
            roleList.append(roleList.length() == 0 ? "" : ",").append("{\"name\":\"").append(role).append("\"}");
        }
        // Expiry is now plus the given minutes, cut to whole seconds and written as an ISO-8601
        // instant; ids are the names with -id appended, and no value is JSON-escaped.
        return "{\"token\":{\"expires_at\":\"" + Instant.now().plus(minutes, ChronoUnit.MINUTES)
            .truncatedTo(ChronoUnit.SECONDS) + "\",\"user\":{\"id\":\"" + user + "-id\",\"name\":\"" + user
            + "\",\"domain\":{\"id\":\"" + domain + "-id\",\"name\":\"" + domain + "\"}},\"roles\":[" + roleList
            + "],\"project\":{\"id\":\"p1\"}}}";
    }
}
