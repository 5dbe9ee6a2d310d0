/*
 * Builds a boolean rule from text with the tokenizer and recursive-descent parser and evaluates it
 * against two attribute maps. It then writes the files an auth manager needs and checks one signed
 * token against three requests. The setup makes a self-signed CA and a signer certificate it
 * issues and writes both as PEM. It also writes a rights file mapping method and URI pattern to
 * actions, and a policy file mapping actions to rules, then builds the manager from those four
 * paths. The token is JSON wrapped in CMS signed data and Base64-encoded, and check reports each
 * request as allowed or refused.
 */
package examples;

import com.huawei.cloudsop.common.tokenhelper.auth.impl.AuthManagerImpl;
import com.huawei.cloudsop.common.tokenhelper.auth.inf.IAuthManager;
import com.huawei.cloudsop.common.tokenhelper.exception.AuthServiceException;
import com.huawei.cloudsop.common.tokenhelper.expression.ast.BooleanExpression;
import com.huawei.cloudsop.common.tokenhelper.expression.lexer.AuthTokenizer;
import com.huawei.cloudsop.common.tokenhelper.expression.parser.RecursiveDescentParserToken;
import com.huawei.cloudsop.common.tokenhelper.model.CustomizedAuthEntity;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.io.File;
import java.io.FileWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Example of 014_cloudsop (tokenhelper): the rule expression engine, then AuthManagerImpl checking CMS-signed IAM
 * tokens against right/policy rules. It makes its own CA and token signer under target/tokenhelper-example, as the
 * platform's IAM would.
 */
public final class TokenHelperExample {
    private TokenHelperExample() {
    }

    public static void main(String[] args) throws Exception {
        AuthTokenizer tokenizer = new AuthTokenizer();
        // '|' is the top-level operator. The parentheses group domain:dom1 and !role:guest under
        // '&'.
        tokenizer.tokenize("role:admin | (domain:dom1 & !role:guest)");
        // The parser reads the token list that tokenize filled in, so tokenize has to run first.
        BooleanExpression rule = new RecursiveDescentParserToken(tokenizer.getAuthTokens()).build();
        // Under the usual reading of the operators, guest of dom1 gives false | (true & false),
        // which is false, and viewer of dom1 gives false | (true & true), which is true.
        System.out.println("rule " + rule + ": guest of dom1 -> " + rule.interpret(
            Map.of("role", List.of("role:guest"), "domain", List.of("domain:dom1"))) + ", viewer of dom1 -> "
            + rule.interpret(Map.of("role", List.of("role:viewer"), "domain", List.of("domain:dom1"))));

        File dir = new File("target/tokenhelper-example");
        // If the directory already exists, the files written below replace any earlier ones.
        dir.mkdirs();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair caKeys = generator.generateKeyPair();
        // One generator produces two separate 2048-bit pairs, one for the CA and one for the token
        // signer.
        KeyPair signKeys = generator.generateKeyPair();
        // The window starts an hour in the past, so both certificates are already valid when used,
        // and ends a day ahead.
        Date from = Date.from(Instant.now().minus(1, ChronoUnit.HOURS));
        Date to = Date.from(Instant.now().plus(1, ChronoUnit.DAYS));
        X500Name caName = new X500Name("CN=Example IAM CA");
        // Self-signed: caName is both issuer and subject, the serial is 1, and a critical
        // basicConstraints extension marks it as a CA.
        X509CertificateHolder caCert = new JcaX509v3CertificateBuilder(caName, BigInteger.ONE, from, to, caName,
            caKeys.getPublic()).addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate()));
        // Serial 2, with the CA as issuer and signed by the CA private key, so it chains to
        // caCert. It has no basicConstraints extension.
        X509CertificateHolder signCert = new JcaX509v3CertificateBuilder(caName, BigInteger.TWO, from, to,
            new X500Name("CN=Example IAM signer"), signKeys.getPublic())
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate()));
        writePem(new File(dir, "caCert.pem"), caCert);
        writePem(new File(dir, "signCert.pem"), signCert);
        // Each entry maps an HTTP method and a URI pattern with an {id} placeholder to an action.
        // policy.json then gives each action a rule in the same syntax as the one parsed above.
        Files.writeString(new File(dir, "right.json").toPath(), "[{\"method\":\"GET\",\"uriPattern\":"
            + "\"/rest/demo/v1/items/{id}\",\"action\":\"demo.read\"},{\"method\":\"POST\",\"uriPattern\":"
            + "\"/rest/demo/v1/items\",\"action\":\"demo.write\"}]");
        // demo.read admits admin or viewer, and demo.write admits admin only.
        Files.writeString(new File(dir, "policy.json").toPath(),
            "{\"demo.read\":\"role:admin | role:viewer\",\"demo.write\":\"role:admin\"}");
        // The arguments are in this order: rights file, policy file, signer certificate, CA
        // certificate.
        IAuthManager manager = new AuthManagerImpl(dir + "/right.json", dir + "/policy.json",
            dir + "/signCert.pem", dir + "/caCert.pem");

        CMSSignedDataGenerator cms = new CMSSignedDataGenerator();
        // A direct signature carries no signed attributes, so the signature covers the content
        // bytes themselves.
        cms.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
            .setDirectSignature(true)
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(signKeys.getPrivate()), signCert));
        // The token expires an hour from now and carries one role, viewer, for user bob in domain
        // dom1.
        String json = "{\"token\":{\"expires_at\":\"" + Instant.now().plus(1, ChronoUnit.HOURS) + "\",\"user\":"
            + "{\"id\":\"u1\",\"name\":\"bob\",\"domain\":{\"id\":\"d1\",\"name\":\"dom1\"}},"
            + "\"roles\":[{\"name\":\"viewer\"}],\"project\":{\"id\":\"p1\"}}}";
        // Passing true to generate puts the JSON inside the signed data. Each '/' in the Base64
        // text is then replaced by '-'.
        String token = Base64.getEncoder().encodeToString(cms.generate(
            new CMSProcessableByteArray(json.getBytes(StandardCharsets.UTF_8)), true).getEncoded()).replace('/', '-');

        // Under the rules above, viewer matches demo.read for GET on an item but not demo.write
        // for POST, and the third URI matches no right entry.
        check(manager, token, "GET", "/rest/demo/v1/items/42");
        check(manager, token, "POST", "/rest/demo/v1/items");
        check(manager, token, "GET", "/rest/demo/v1/unknown");
    }

    /**
     * Writes one object in PEM form as UTF-8. try-with-resources closes the writer, which flushes
     * the file.
     */
    private static void writePem(File file, Object object) throws Exception {
        try (JcaPEMWriter writer = new JcaPEMWriter(new FileWriter(file, StandardCharsets.UTF_8))) {
            writer.writeObject(object);
        }
    }

    /**
     * isLegalAccess fills the fresh entity, and userName is read from it only after the call
     * returns normally. AuthServiceException is printed as a refusal, and other exceptions leave
     * main.
     */
    private static void check(IAuthManager manager, String token, String method, String uri) throws Exception {
        CustomizedAuthEntity entity = new CustomizedAuthEntity();
        try {
            manager.isLegalAccess(token, uri, method, entity);
            System.out.println(method + " " + uri + ": allowed for " + entity.getCustomerHeaderMap().get("userName"));
        } catch (AuthServiceException e) {
            System.out.println(method + " " + uri + ": refused, " + e.getMessage());
        }
    }
}
