/*
 * Checks the outgoing REST client with service identity enabled. The pattern in
 * service_url_config.json maps /rest/demo/v1 calls to an SIA token for DemoService, which is
 * fetched from the stub token endpoint with the app's JWT. The demo endpoint refuses its first
 * call with 403, so the client must get a second token and resend. The system properties set here
 * are process-wide and stay set after the class ends.
 */
package com.huawei.cloudsop.common.tokenhelper.util.rpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.bsp.roa.util.restclient.RestfulParametes;
import com.huawei.cloudsop.common.tokenhelper.TestPlatform;
import com.huawei.cloudsop.common.tokenhelper.util.env.SysEnvironment;
import com.huawei.platformstub.PlatformStubServer;
import com.huawei.platformstub.SiaTokenEndpoint;
import com.huawei.platformstub.StubEndpoint;
import com.sun.net.httpserver.HttpExchange;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * RestHelper's client adds the SIA token of service_url_config.json and x-org-id, and on a 403 retries with a
 * fresh token.
 */
class ServiceIdentityRestTest {
    @TempDir
    static Path dir;

    static PlatformStubServer platform;

    /**
     * Shared between setUp, which registers it with the stub platform, and the test, which reads
     * its recorded calls.
     */
    static final DemoService DEMO = new DemoService();

    /**
     * the called service: records the headers, refuses the first request with 403
     */
    static class DemoService extends StubEndpoint {
        /**
         * A copy-on-write list because the server thread adds entries while the test thread reads
         * them.
         */
        final List<String[]> calls = new CopyOnWriteArrayList<>();

        @Override
        public String path() {
            return "/rest/demo/v1/";
        }

        @Override
        protected void serve(HttpExchange exchange, String rest) throws IOException {
            calls.add(new String[] {exchange.getRequestHeaders().getFirst("x-access-token"),
                exchange.getRequestHeaders().getFirst("x-org-id")});
            // Only the first recorded call gets 403; every later call gets 200 with the rest of
            // the path echoed back.
            send(exchange, calls.size() == 1 ? 403 : 200, Map.of("item", rest));
        }
    }

    @BeforeAll
    static void setUp() throws Exception {
        System.setProperty(SysEnvironment.AUTHCONF_PATH, dir.toString());
        System.setProperty(SysEnvironment.ENABLE_SERVICE_IDENTITY, "true");
        Files.createDirectories(dir.resolve("jwt"));
        // The file name is built from the app name so the client finds this application's JWT;
        // jwt-of-app is later asserted as the value the token endpoint received.
        Files.writeString(dir.resolve("jwt/jwt_" + DefaultEnvUtil.getAppName() + ".json"), "{\"jwt\":\"jwt-of-app\"}");
        Files.writeString(dir.resolve("jwt/service_url_config.json"),
            "{\"/rest/demo/v1*\":{\"type\":\"sia\",\"service\":\"DemoService\"}}");
        platform = TestPlatform.start(new SiaTokenEndpoint(), DEMO);
    }

    @AfterAll
    static void tearDown() {
        platform.close();
    }

    @Test
    void siaTokenAndOrgAreAddedAnd403IsRetriedWithAFreshToken() throws Exception {
        // no organisation in the request context: ContextUtil gives the default one
        System.setProperty(SysEnvironment.DEFAULT_ORG_ID, "org-7");
        assertEquals(200, RestHelper.restFul().get("/rest/demo/v1/things", new RestfulParametes()).getStatus());
        List<SiaTokenEndpoint.Issued> issued = platform.endpoint(SiaTokenEndpoint.class).issued();
        // Two issued tokens: one for the first attempt and a fresh one after the 403.
        assertEquals(2, issued.size());
        assertEquals("DemoService", issued.get(0).domain());
        assertEquals("jwt-of-app", issued.get(0).jwt());
        assertEquals(2, DEMO.calls.size());
        assertEquals(issued.get(0).token(), DEMO.calls.get(0)[0]);
        assertEquals(issued.get(1).token(), DEMO.calls.get(1)[0]);
        assertNotEquals(DEMO.calls.get(0)[0], DEMO.calls.get(1)[0]);
        // Only the retried call's org header is checked, against the default org set above.
        assertEquals("org-7", DEMO.calls.get(1)[1]);
    }
}
