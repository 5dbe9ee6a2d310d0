/*
 * Shared launcher for the ROA tests. start prepares the app root, copies two framework config
 * files into it, boots the launcher on a free port and records the base URL. send prefixes that
 * base URL to each path. Each test class calls start before its tests and stop after them; base
 * stays null until start has run, so send depends on it.
 */
package com.huawei.bsp.roa;

import com.huawei.bsp.deploy.util.DefaultEnvUtil;

import examples.RoaLauncher;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.eclipse.jetty.server.Server;

/**
 * Starts examples.RoaLauncher on a free loopback port for the ROA tests, with 009_bsp/conf's settings copied into
 * the app root (catalina.base under target/ when APP_ROOT is not set).
 */
public final class RoaTestServer {
    /**
     * One client for all requests, pinned to HTTP/1.1.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    /**
     * Set by start and used by stop; being static, it holds one server at a time.
     */
    private static Server server;

    private static String base;

    private RoaTestServer() {
    }

    public static String start() throws Exception {
        // Runs before the app root is read below, so the fallback directory is already in place.
        if (System.getenv("APP_ROOT") == null) {
            File root = new File("target/test-approot-009").getAbsoluteFile();
            root.mkdirs();
            System.setProperty("catalina.base", root.getPath());
        }
        Path framework = Paths.get(DefaultEnvUtil.getAppRoot(), "etc", "framework");
        Files.createDirectories(framework);
        for (String name : new String[] {"url.pattern.json", "roa-throttling.xml"}) {
            // REPLACE_EXISTING lets repeated starts in one JVM overwrite the earlier copies.
            Files.copy(Paths.get("009_bsp/conf/etc/framework", name), framework.resolve(name),
                StandardCopyOption.REPLACE_EXISTING);
        }
        // Port 0 lets the launcher pick a free port; the actual port is read back for the base
        // URL.
        server = RoaLauncher.start(0);
        base = "http://127.0.0.1:" + RoaLauncher.port(server);
        return base;
    }

    public static void stop() throws Exception {
        server.stop();
    }

    /**
     * Sends a request to the launcher; headers are name, value pairs.
     */
    public static HttpResponse<String> send(String method, String path, String body, String... headers)
        throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(base + path)).method(method,
            body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // Headers must come in name, value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < headers.length; i += 2) {
            builder.header(headers[i], headers[i + 1]);
        }
        return CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }
}
