/*
 * Writes the app's JWT file under $APP_ROOT, starts the platform stub server on a free port and
 * points clients at it through its client setting, then checks which token requests the stub's SIA
 * endpoint receives. The test shows that an SIA token is requested once with the JWT and reused
 * for a matching path, and that an IAM token request carries both the service and the user.
 */
package com.huawei.bsp.biz.rest.jwt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.platformstub.PlatformStubServer;
import com.huawei.platformstub.SiaTokenEndpoint;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * SIA/IAM service tokens from the platform stand-in, with the JWT of $APP_ROOT/etc/authconf/jwt.
 */
class SIAInterfaceImplTest {
    private static PlatformStubServer stub;

    @BeforeAll
    static void start() throws Exception {
        Path jwt = Paths.get(DefaultEnvUtil.getAppRoot(), "etc", "authconf", "jwt",
            "jwt_" + DefaultEnvUtil.getAppName() + ".json");
        Files.createDirectories(jwt.getParent());
        // Must exist before the first token request, since every issued request is expected to
        // carry this jwt value.
        Files.writeString(jwt, "{\"jwt\":\"jwt-of-the-app\"}");
        stub = new PlatformStubServer("127.0.0.1", 0).defaultEndpoints().start();
        System.setProperty(PlatformStubServer.CLIENT_SETTING, stub.url());
    }

    @AfterAll
    static void stop() {
        stub.close();
    }

    @Test
    void postsTheJwtAndCachesTheToken() {
        List<SiaTokenEndpoint.Issued> issued = stub.endpoint(SiaTokenEndpoint.class).issued();

        String sia = SIAInterfaceImpl.getSIAToken(new ServiceConfig("sia", "UniSessionService"));
        assertEquals(new SiaTokenEndpoint.Issued("sia", "jwt-of-the-app", "UniSessionService", null, sia),
            issued.get(0));
        assertEquals(sia, SIAInterfaceImpl.getToken("/i/unisess/v1/sessions/self"));
        // Still one entry: getToken for the session path reuses the cached SIA token instead of
        // asking again.
        assertEquals(1, issued.size());

        String iam = SIAInterfaceImpl.getIAMToken("PrivilegeService", "admin");
        assertEquals(new SiaTokenEndpoint.Issued("iam", "jwt-of-the-app", "PrivilegeService", "admin", iam),
            issued.get(1));
    }
}
