/*
 * Checks that the deprecated token manager accepts tokens signed by a test certificate authority
 * and refuses expired ones. Certificates are written into the shared IAM directory once before all
 * tests, and the whole directory is deleted after them.
 */
package com.huawei.cloudsop.tokenhelper.token;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.cloudsop.common.tokenhelper.Servlets;
import com.huawei.cloudsop.common.tokenhelper.TestCa;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;

/**
 * The deprecated TokenManager verifies IAM tokens with `openssl cms -verify` against
 * $_APP_SHARE_DIR/etc/iam/{signing_cert.pem,ca.pem}.
 */
class DeprecatedTokenManagerTest {
    /**
     * Resolved once from the application share directory and used by both setUp and tearDown.
     */
    static Path iamCerts = Paths.get(DefaultEnvUtil.getAppShareDir(), "etc", "iam");

    static TestCa ca;

    @BeforeAll
    static void setUp() throws Exception {
        ca = new TestCa();
        // The file names passed are the parser's own constants for the CA and signing
        // certificates.
        ca.writeCerts(iamCerts, CMSTokenParser.CA_CERT_FILE, CMSTokenParser.SIGN_CERT_FILE);
    }

    @AfterAll
    static void tearDown() throws Exception {
        FileUtils.deleteDirectory(iamCerts.toFile());
    }

    @Test
    void opensslVerifiesTheTokenAndExpiryIsChecked() throws Exception {
        // IAM user names read "domain/user"
        String token = ca.token(TestCa.iamJson("dom1/ann", "dom1", 30, "admin"));
        // The expected source is the part of the user name after the slash.
        IAMToken iamToken = TokenManager.getIAMToken(Servlets.request("GET", "/", Map.of("x-auth-token", token)));
        assertEquals("ann", iamToken.getSource());

        // a plaintext larger than the pipe buffer openssl writes it through
        String[] roles = new String[5000];
        // 5000 copies of the role make the signed body large enough to exercise that path.
        Arrays.fill(roles, "operator");
        String large = ca.token(TestCa.iamJson("dom1/bob", "dom1", 30, roles));
        assertEquals("bob", TokenManager.getIAMToken(Servlets.request("GET", "/", Map.of("x-auth-token", large)))
            .getSource());

        // A negative lifetime gives a token that has already expired. The failure is expected as a
        // ServiceException whose id is token_expired.
        String expired = ca.token(TestCa.iamJson("ann", "dom1", -1, "admin"));
        assertEquals("token_expired", assertThrows(ServiceException.class,
            () -> TokenManager.getIAMToken(Servlets.request("GET", "/", Map.of("x-auth-token", expired)))).getId());
    }
}
