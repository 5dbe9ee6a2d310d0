/*
 * Starts a stub platform server and an embedded Jetty launcher, drives a test resource over HTTP,
 * and polls the stub's audit endpoint for the resulting logs. Before the launcher starts, the
 * setup adds the resource to the audit bean file and writes an audit JSON configuration that names
 * only the configured method. Both files must exist before launch so that they are read at
 * startup. The client setting and REST instance are also set first. Both tests share one server
 * and one stub, so logs from either test collect in the same endpoint list.
 */
package com.huawei.bsp.biz.audit.aop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.platformstub.AuditEndpoint;
import com.huawei.bsp.biz.rest.RestfulBackendProxy;
import com.huawei.bsp.roa.util.restclient.RestfulFactory;
import com.huawei.platformstub.PlatformStubServer;

import examples.RoaLauncher;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * In the 009/013 Jetty launcher with the shipped bsp-audit.xml, AuditAOP logs an @Audit method and
 * AuditConfigAOP logs the method its JSON configuration names and skips another; the logs reach the audit stand-in.
 */
class AuditAOPTest {
    /**
     * This is the framework configuration folder under the app root. Start writes both audit files
     * here and stop deletes them, but the folder itself stays.
     */
    private static final Path FRAMEWORK = Paths.get(DefaultEnvUtil.getAppRoot(), "etc/framework");

    private static PlatformStubServer stub;

    private static Server server;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the operating system choose a free port, and url() then gives the address
        // that clients must use.
        stub = new PlatformStubServer("127.0.0.1", 0).defaultEndpoints().start();
        System.setProperty(PlatformStubServer.CLIENT_SETTING, stub.url());
        // the backend calls go to the stand-in over plain HTTP, not to the https ER of globalBackendLBFloatIPAddr
        RestfulBackendProxy.setRest(RestfulFactory.getRestInstance());
        Files.createDirectories(FRAMEWORK);
        // The path is relative, so it resolves against the working directory; the tests must run
        // from the folder that holds 011_audit.
        String beans = Files.readString(Paths.get("011_audit/conf/etc/framework/bsp-audit.xml"));
        // The resource bean goes just before the closing beans tag, so the shipped beans stay and
        // the resource is registered too.
        Files.writeString(FRAMEWORK.resolve("bsp-audit.xml"), beans.replace("</beans>",
            "<bean class=\"" + AuditedResource.class.getName() + "\"/></beans>"));
        // The logger key is the class name plus the method name. Only configured is listed, so
        // unconfigured must produce no log. The RISK level and the operation written here are what
        // the second test checks.
        Files.writeString(FRAMEWORK.resolve("audit-config.json"), "{\"enable\":true,\"loggers\":{\""
            + AuditedResource.class.getName() + ".configured\":{\"type\":\"OPERATION\",\"level\":\"RISK\","
            + "\"operation\":\"op.configured\",\"source\":\"src.test\",\"target\":\"obj.test\"}}}");
        // Port 0 again; RoaLauncher.port(server) later reads the port the server actually bound.
        server = RoaLauncher.start(0);
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        stub.close();
        // Removing the generated files keeps them out of any later launcher started in the same
        // app root.
        Files.deleteIfExists(FRAMEWORK.resolve("bsp-audit.xml"));
        Files.deleteIfExists(FRAMEWORK.resolve("audit-config.json"));
    }

    @Test
    void annotatedMethodIsAudited() throws Exception {
        assertEquals(200, post("annotated"));
        // The POST returns before the log is delivered, so the test polls instead of reading the
        // endpoint once.
        JsonNode log = awaitLog("op.annotated");
        assertEquals("admin", log.path("userId").asText());
        assertEquals("127.0.0.1", log.path("terminal").asText());
        assertEquals("src.test", log.path("source").asText());
        assertEquals("obj.test", log.path("targetObj").asText());
        assertEquals("annotated detail", log.path("detail").asText());
        assertEquals("SUCCESSFUL", log.path("result").asText());
    }

    @Test
    void configuredMethodIsAuditedOtherIsNot() throws Exception {
        assertEquals(200, post("unconfigured"));
        assertEquals(200, post("configured"));
        JsonNode log = awaitLog("op.configured");
        assertEquals("RISK", log.path("level").asText());
        assertEquals("admin", log.path("userId").asText());
        // Every operation in the shared list must be one of the two audited names. op.annotated is
        // allowed because the other test may already have run and left its log there.
        List<String> operations = stub.endpoint(AuditEndpoint.class).logs("logs").stream()
            .map(node -> node.path("operation").asText()).collect(Collectors.toList());
        assertTrue(operations.stream().allMatch(op -> op.equals("op.annotated") || op.equals("op.configured")),
            operations.toString());
    }

    /**
     * Sends an empty POST as user admin through x-user-name and returns only the status code; the
     * response body is ignored.
     */
    private static int post(String method) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + RoaLauncher.port(server)
            + "/rest/audittest/v1/" + method)).header("x-user-name", "admin")
            .POST(HttpRequest.BodyPublishers.noBody()).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).statusCode();
    }

    /**
     * Polls up to 100 times at 100 ms, about 10 seconds, and returns the first log whose operation
     * matches. If none appears, it fails with AssertionError.
     */
    private static JsonNode awaitLog(String operation) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Optional<JsonNode> log = stub.endpoint(AuditEndpoint.class).logs("logs").stream()
                .filter(node -> operation.equals(node.path("operation").asText())).findFirst();
            if (log.isPresent()) {
                return log.get();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no audit log " + operation);
    }
}
