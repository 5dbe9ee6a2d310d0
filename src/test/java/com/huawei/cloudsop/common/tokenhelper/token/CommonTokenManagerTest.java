/*
 * Checks that the singleton token manager decodes IAM, OM and SIA tokens signed by a test
 * certificate authority, and that it refuses expired tokens and tokens signed by another
 * authority. The share directory is set as a system property before the certificates are written.
 * Every call to getInstanse in these tests therefore reads from the same temporary tree and trusts
 * the same authority.
 */
package com.huawei.cloudsop.common.tokenhelper.token;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.cloudsop.common.tokenhelper.Servlets;
import com.huawei.cloudsop.common.tokenhelper.TestCa;
import com.huawei.cloudsop.common.tokenhelper.auth.impl.TokenCheckerImpl;
import com.huawei.cloudsop.common.tokenhelper.exception.AuthServiceException;
import com.huawei.cloudsop.common.tokenhelper.util.env.SysEnvironment;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;

/**
 * CommonTokenManager decodes IAM, OM and SIA tokens with the certificates under <shareAuthconf>.
 */
class CommonTokenManagerTest {
    /**
     * Static because the BeforeAll method uses it, so JUnit creates one directory for the whole
     * class.
     */
    @TempDir
    static Path dir;

    static TestCa ca;

    @BeforeAll
    static void setUp() throws Exception {
        System.setProperty(SysEnvironment.SHARE_AUTHCONF_PATH, dir.toString());
        ca = new TestCa();
        // The same authority's certificates go into each of the three folders, so one signer
        // serves the IAM, OM and SIA cases.
        for (String type : new String[] {"iam_cer", "om_cer", "sia_cer"}) {
            ca.writeCerts(dir.resolve(type));
        }
    }

    @Test
    void decodesEachTokenType() throws Exception {
        CommonTokenManager manager = CommonTokenManager.getInstanse();
        String iam = ca.token(TestCa.iamJson("ann", "dom1", 30, "admin"));
        // Each token type is read from its own header: x-auth-token for IAM here, x-user-token for
        // OM and x-access-token for SIA below.
        IAMToken iamToken = manager.parserIAMToken(Servlets.request("GET", "/", Map.of("x-auth-token", iam)));
        assertEquals("ann", iamToken.getUserName());
        assertEquals("dom1", iamToken.getDomainName());
        // The project id is not passed to iamJson, so p1 comes from the JSON that helper builds.
        assertEquals("p1", iamToken.getProjectId());

        // An expires_at five minutes ahead keeps the token valid for the rest of the test.
        String om = ca.token("{\"expires_at\":\"" + Instant.now().plus(5, ChronoUnit.MINUTES)
            + "\",\"user\":{\"id\":\"7\",\"name\":\"om7\",\"domain\":{\"id\":\"org-7\",\"name\":\"Org\"}}}");
        TokenMapObj omToken = manager.decryptToken(Servlets.request("GET", "/", Map.of("x-user-token", om)));
        // decryptToken returns the common TokenMapObj type, and here it must be an OMToken.
        assertTrue(omToken instanceof OMToken);
        assertEquals("org-7", ((OMToken) omToken).getOrgId());

        String sia = ca.token("{\"expires_at\":\"" + Instant.now().plus(5, ChronoUnit.MINUTES)
            + "\",\"iss\":\"svcA\",\"aud\":\"svcB\",\"roles\":[{\"name\":\"reader\"}]}");
        SIAToken siaToken = manager.parserSIAToken(Servlets.request("GET", "/", Map.of("x-access-token", sia)));
        assertEquals("svcA", siaToken.getSourceName());
        assertEquals("svcB", siaToken.getTargetName());
        assertTrue(manager.decryptSIATokenJson(sia).contains("\"reader\""));
    }

    @Test
    void expiredAndForeignTokensAreRefused() throws Exception {
        // With -1 instead of 30 the token still decrypts; only the checker's checkToken reports
        // the expiry, with the message key asserted below.
        TokenMapObj expired = CommonTokenManager.getInstanse()
            .decryptIAMToken(ca.token(TestCa.iamJson("ann", "dom1", -1, "admin")));
        assertEquals("authentication.expires_at_time_out",
            assertThrows(AuthServiceException.class, () -> new TokenCheckerImpl().checkToken(expired)).getMessage());
        // A new TestCa signs with a different authority, so the certificates written in setUp
        // don't match and decryption fails.
        String foreign = new TestCa().token(TestCa.iamJson("eve", "dom1", 30, "admin"));
        assertThrows(AuthServiceException.class, () -> CommonTokenManager.getInstanse().decryptOMToken(foreign));
    }
}
