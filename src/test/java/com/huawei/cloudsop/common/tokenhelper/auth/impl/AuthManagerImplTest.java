/*
 * Runs AuthManagerImpl against rule and policy files and TestCa certificates, all written into one
 * temp folder the class shares. Each rule maps a method and URI pattern to an action, and the
 * policy maps each action to a role and domain expression. Tests sign tokens with the CA, then
 * read either the filled entity or the message of the AuthServiceException.
 */
package com.huawei.cloudsop.common.tokenhelper.auth.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.huawei.cloudsop.common.tokenhelper.TestCa;
import com.huawei.cloudsop.common.tokenhelper.auth.inf.IAuthManager;
import com.huawei.cloudsop.common.tokenhelper.exception.AuthServiceException;
import com.huawei.cloudsop.common.tokenhelper.model.CustomizedAuthEntity;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

class AuthManagerImplTest {
    @TempDir
    static Path dir;

    static TestCa ca;

    static IAuthManager manager;

    @BeforeAll
    static void setUp() throws Exception {
        ca = new TestCa();
        ca.writeCerts(dir);
        Files.writeString(dir.resolve("right.json"), "["
            + "{\"method\":\"GET\",\"uriPattern\":\"/rest/demo/v1/items/{id}\",\"action\":\"demo.read\"},"
            + "{\"method\":\"POST\",\"uriPattern\":\"/rest/demo/v1/items\",\"action\":\"demo.write\"},"
            + "{\"method\":\"GET\",\"uriPattern\":\"/rest/demo/v1/health\",\"action\":\"demo.health\"}]");
        // demo.read allows admin or viewer, demo.write needs admin in dom1, and demo.health is
        // open through @@@.
        Files.writeString(dir.resolve("policy.json"), "{\"demo.read\":\"role:admin | role:viewer\","
            + "\"demo.write\":\"role:admin & domain:dom1\",\"demo.health\":\"@@@\"}");
        // The arguments are, in order, rules, policy, signing certificate and CA certificate.
        manager = new AuthManagerImpl(dir.resolve("right.json").toString(), dir.resolve("policy.json").toString(),
            dir.resolve("signCert.pem").toString(), dir.resolve("caCert.pem").toString());
    }

    /**
     * Returns the message of the expected refusal, which holds the error key.
     */
    private static String failure(String token, String uri, String method) {
        return assertThrows(AuthServiceException.class,
            () -> manager.isLegalAccess(token, uri, method, new CustomizedAuthEntity())).getMessage();
    }

    @Test
    void rulesOfTheTrieDecideAccess() throws Exception {
        String viewer = ca.token(TestCa.iamJson("bob", "dom1", 30, "viewer"));
        CustomizedAuthEntity entity = new CustomizedAuthEntity();
        // 42 fills the {id} placeholder; on success the entity gets the user id and the domain
        // name from the token.
        manager.isLegalAccess(viewer, "/rest/demo/v1/items/42", "GET", entity);
        assertEquals("bob-id", entity.getCustomerHeaderMap().get("userId"));
        assertEquals("dom1", entity.getCustomerHeaderMap().get("domainName"));
        assertEquals("authentication.roles_not_access", failure(viewer, "/rest/demo/v1/items", "POST"));

        manager.isLegalAccess(ca.token(TestCa.iamJson("ann", "dom1", 30, "admin")), "/rest/demo/v1/items", "POST",
            new CustomizedAuthEntity());
        // The role is still admin, but the domain is dom2, so the domain:dom1 half of demo.write
        // fails.
        assertEquals("authentication.roles_not_access",
            failure(ca.token(TestCa.iamJson("ann", "dom2", 30, "admin")), "/rest/demo/v1/items", "POST"));
        // An open action needs no token at all.
        manager.isLegalAccess(null, "/rest/demo/v1/health", "GET", new CustomizedAuthEntity());
    }

    @Test
    void unknownUrlExpiredAndForgedTokensAreRefused() throws Exception {
        String viewer = ca.token(TestCa.iamJson("bob", "dom1", 30, "viewer"));
        // A path that no rule matches gives bad_param even with a valid token.
        assertEquals("authentication.bad_param", failure(viewer, "/rest/demo/v1/other", "GET"));
        assertEquals("authentication.expires_at_time_out",
            failure(ca.token(TestCa.iamJson("bob", "dom1", -5, "viewer")), "/rest/demo/v1/items/1", "GET"));
        // A new TestCa has its own keys, so its token fails verification against this CA's
        // certificates.
        String forged = new TestCa().token(TestCa.iamJson("eve", "dom1", 30, "admin"));
        assertEquals("authentication.cert_file_error", failure(forged, "/rest/demo/v1/items/1", "GET"));
    }
}
