/*
 * Starts the Jetty launcher with AuthFilter in place after writing rules, policy and IAM
 * certificates under temp folders named by system properties. It then sends real HTTP requests and
 * checks only the status codes.
 */
package com.huawei.cloudsop.common.tokenhelper.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.cloudsop.common.tokenhelper.TestCa;
import com.huawei.cloudsop.common.tokenhelper.util.env.SysEnvironment;

import examples.RoaLauncher;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * AuthFilter in the Jetty launcher, with rules in <authconf>/auth and the IAM certificates in
 * <shareAuthconf>/iam_cer.
 */
class AuthFilterLauncherTest {
    @TempDir
    static Path dir;

    static TestCa ca;

    static Server server;

    static String base;

    @BeforeAll
    static void start() throws Exception {
        // The properties are set and the files written before the launcher starts, so they are in
        // place when the server's filter needs them.
        System.setProperty(SysEnvironment.AUTHCONF_PATH, dir.resolve("authconf").toString());
        System.setProperty(SysEnvironment.SHARE_AUTHCONF_PATH, dir.resolve("share").toString());
        Path auth = Files.createDirectories(dir.resolve("authconf/auth"));
        Files.writeString(auth.resolve("right.json"), "["
            + "{\"method\":\"GET\",\"uriPattern\":\"/rest/demo/v1/hello\",\"action\":\"demo.hello\"},"
            + "{\"method\":\"GET\",\"uriPattern\":\"/rest/demo/v1/items\",\"action\":\"demo.list\"}]");
        Files.writeString(auth.resolve("policy.json"), "{\"demo.hello\":\"role:admin\",\"demo.list\":\"@@@\"}");
        ca = new TestCa();
        ca.writeCerts(dir.resolve("share/iam_cer"));
        // Port 0 asks for a free port, and the bound port is read back for the base URL.
        server = RoaLauncher.start(0);
        base = "http://127.0.0.1:" + RoaLauncher.port(server) + "/rest/demo/v1/";
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    /**
     * Sends a GET, with the token in x-auth-token when one is given, and returns only the status
     * code.
     */
    private static int status(String path, String token) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
        if (token != null) {
            request.header("x-auth-token", token);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).statusCode();
    }

    @Test
    void iamTokenWithTheRuleRolePassesOthersGet403() throws Exception {
        assertEquals(200, status("hello?name=a", ca.token(TestCa.iamJson("ann", "dom1", 30, "admin"))));
        // A viewer fails role:admin, and a request with no token is refused the same way with 403.
        assertEquals(403, status("hello?name=a", ca.token(TestCa.iamJson("bob", "dom1", 30, "viewer"))));
        assertEquals(403, status("hello?name=a", null));
        // demo.list is @@@, so items answers 200 with no token.
        assertEquals(200, status("items", null));
    }
}
