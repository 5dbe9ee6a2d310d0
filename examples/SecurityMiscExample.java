/*
 * Runs a series of independent security-helper demonstrations and prints each result: password
 * strength, CSV cell handling, a path check, a permission set, a SpEL context limited to an
 * allow-list of methods, checks on a freshly made self-signed CA, a TLS context built from wrapped
 * trust managers, and a 7z round trip in a temporary directory. The only value shared between
 * steps is the CA certificate. main gets it from selfSignedCa and hands it to the root check, the
 * fingerprint parser and the trust manager wrapper.
 */
package examples;

import com.huawei.baize.base.io.FileUtils;
import com.huawei.baize.security.misc.cert.CertificateChecker;
import com.huawei.baize.security.misc.cert.CertificateParser;
import com.huawei.baize.security.misc.cert.base.CertAlgorithmEnum;
import com.huawei.baize.security.misc.cert.trustmanager.SecureX509TrustManager;
import com.huawei.baize.security.misc.compress.SevenZUtils;
import com.huawei.baize.security.misc.csv.CsvChecker;
import com.huawei.baize.security.misc.io.FileSecUtils;
import com.huawei.baize.security.misc.io.PermissionType;
import com.huawei.baize.security.misc.pwd.PwdStrengthChecker;
import com.huawei.baize.security.misc.pwd.base.PwdComplexityEnum;
import com.huawei.baize.security.misc.spel.SafeEvaluationContextBuilder;
import com.huawei.baize.security.misc.spel.filter.SimpleMethodDescriptor;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.springframework.expression.spel.standard.SpelExpressionParser;

/**
 * Example of 006_misc: passwords, CSV escaping, safe paths and permissions, SpEL sandbox, certificates, safe 7z
 * (with the shipped sec_compressConfig.xml, found at the classpath root).
 */
public final class SecurityMiscExample {
    private SecurityMiscExample() {
    }

    public static void main(String[] args) throws Exception {
        PwdStrengthChecker pwd = PwdStrengthChecker.getInstance();
        // Passwords go in as char arrays. The first is judged at HIGH complexity and the second by
        // the default rules, and both boolean results are printed.
        System.out.println("'Abcdef1!x' HIGH: " + pwd.isAcceptable("Abcdef1!x".toCharArray(), PwdComplexityEnum.HIGH)
            + ", 'abc' default rules: " + pwd.isAcceptableByDefaultRules("abc".toCharArray()));
        // The first input begins with '=' and the second holds a double quote, so the output shows
        // how csvHandleStr treats each case.
        System.out.println("CSV =SUM(A1) -> " + CsvChecker.csvHandleStr("=SUM(A1)") + ", a\"b -> " + CsvChecker.csvHandleStr("a\"b"));
        // The path has a '..' segment between its first and last parts, and checkPath's verdict on
        // it is printed as is.
        System.out.println("path /opt/app/../etc safe: " + FileSecUtils.checkPath("/opt/app/../etc"));
        System.out.println("SENSITIVE_FILE = " + PosixFilePermissions.toString(PermissionType.SENSITIVE_FILE.getPermissions()));
        // The only method on the allow-list is String.toUpperCase, and this one context is reused
        // for both expressions below.
        var ctx = new SafeEvaluationContextBuilder()
            .allowMethods(List.of(new SimpleMethodDescriptor(String.class, "toUpperCase"))).build();
        // This expression calls only the allowed method on a string literal.
        System.out.println("SpEL 'ab'.toUpperCase() = " + new SpelExpressionParser().parseExpression("'ab'.toUpperCase()").getValue(ctx));
        // This expression uses a type reference to java.lang.Runtime, which is not on the
        // allow-list. Any exception is caught so main goes on to the certificate steps.
        try {
            new SpelExpressionParser().parseExpression("T(java.lang.Runtime).getRuntime()").getValue(ctx);
        } catch (Exception e) {
            System.out.println("SpEL T(Runtime) refused: " + e.getMessage());
        }

        X509Certificate ca = selfSignedCa();
        System.out.println("self-signed CA is root CA: " + CertificateChecker.checkRootCA(ca) + ", SHA-256 "
            + CertificateParser.getFingerPrint(ca, CertAlgorithmEnum.HASH_SHA256));
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Key managers and SecureRandom are null, so init uses the defaults for those. Trust comes
        // from the wrapped managers, built from the single CA and an empty CRL array.
        ssl.init(null, SecureX509TrustManager.getWrappedTrustManagers(new X509Certificate[] {ca}, new X509CRL[0]), null);
        System.out.println("SSLContext with CRL-checking trust manager: " + ssl.getProtocol());

        // All 7z input and output stays under this temporary directory, which is deleted
        // recursively at the end. The only input file is in/a.txt.
        Path dir = Files.createTempDirectory("baize7z");
        Files.writeString(Files.createDirectories(dir.resolve("in")).resolve("a.txt"), "hello 7z");
        // The string compress returns becomes the archive path for decompress, and both calls get
        // the same "default" argument.
        String zip = SevenZUtils.compress(dir + "/in", dir + "/in.7z", "default", false);
        List<Path> out = SevenZUtils.decompress(zip, dir + "/out", null, "default");
        // out.get(0) needs decompress to have returned at least one path. With the single input
        // file, it reads back the extracted text.
        System.out.println("7z round trip: " + out + " -> " + Files.readString(out.get(0)));
        FileUtils.deleteRecursive(dir);
    }

    private static X509Certificate selfSignedCa() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair keys = gen.generateKeyPair();
        X500Name name = new X500Name("CN=Example CA");
        long now = System.currentTimeMillis();
        // Issuer and subject share one name, so the certificate is self-signed. It has serial 1
        // and is valid from now until 86,400,000 ms later, which is 24 h × 3,600,000 ms.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(now),
            new Date(now + 86_400_000L), name, keys.getPublic());
        // The basicConstraints extension is marked critical and sets the CA flag. It is signed
        // with the pair's own private key using SHA256withRSA.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        return new JcaX509CertificateConverter()
            .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }
}
