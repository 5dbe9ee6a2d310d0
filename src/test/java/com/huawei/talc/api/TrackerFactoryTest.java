/*
 * One test sets up a deployment env file and talc settings with a black-list entry. It then
 * records a server span with a nested client span, plus a second server span for a black-listed
 * URL. The output goes to demo_talc.dat and demo_metrics.dat under the test directory's
 * log/talcmon/0. The test polls both files because they can be written after the calls return.
 * readJsonLines turns the files into JSON nodes for the assertions, and TrackerFactory.stop ends
 * tracing at the end.
 */
package com.huawei.talc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.talc.TalcTestSettings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Legacy TALC tracing to talc.dat and metrics.dat, sampling and black list from talcmon_data_policy.cfg.
 */
class TrackerFactoryTest {
    @Test
    void serverAndClientSpansAreWrittenAndBlackListedUrlIsDropped() throws Exception {
        // a deployment env file whose env has a stage but no envName
        Path sysconf = Files.createDirectories(Paths.get("target", "test-talc-legacy-root", "etc", "sysconf"));
        // The env holds only stage.name "gray", which the server span's append field must show.
        Path deploymentEnv = Files.writeString(sysconf.resolve("deployment_env.json"),
                "{\"env\":{\"stage\":{\"name\":\"gray\"}}}");
        Files.setPosixFilePermissions(deploymentEnv, PosixFilePermissions.fromString("rw-r--r--"));
        // APP_ROOT is two levels above sysconf, that is target/test-talc-legacy-root, so the file
        // is found there as etc/sysconf/deployment_env.json. It is set before any talc class is
        // used.
        System.setProperty("APP_ROOT", sysconf.getParent().getParent().toAbsolutePath().toString());
        // The pattern /demo/health.* matches the health URL used below, so that span must be
        // dropped; false means no APP_CONF_FILE is set.
        Path dir = TalcTestSettings.prepare("test-talc-legacy", "talc_black_list=/demo/health.*", false);
        AppPoint ap = new AppPoint();
        ap.setAppName("demo");
        ap.setProcessName("p");
        ap.setMessageIP("127.0.0.1");
        ap.setMessagePort(8080);

        assertTrue(TrackerFactory.enableTracker(), "talcmon_enable=1 turns tracing on");
        Tracker server = TrackerFactory.getServerTracker();
        server.begin(new TrackerContext(), ap, "http", "/demo/orders", "/demo/orders", "GET");
        Tracker client = TrackerFactory.getClientTracker();
        client.begin(new TrackerContext(), ap, "redis", "/demo/cache", "/demo/cache", "get");
        // The client span ends before the server span, so it runs inside it: the client's traceId
        // and parentId must equal the server span's traceId and id.
        client.end(true, 0);
        server.end(true, 200);
        Tracker health = TrackerFactory.getServerTracker();
        health.begin(new TrackerContext(), ap, "http", "/demo/health", "/demo/health", "GET");
        health.end(true, 200);

        Path talcmon = dir.resolve("log/talcmon/0");
        List<JsonNode> spans = new ArrayList<>();
        // Up to 150 polls 100 ms apart, about 15 seconds, until both spans are in the file; a file
        // that does not exist yet reads as empty.
        for (int i = 0; i < 150 && spans.size() < 2; i++) {
            Thread.sleep(100);
            spans = readJsonLines(talcmon.resolve("demo_talc.dat"));
        }
        assertEquals(2, spans.size(), "one server and one client span, none for the black listed url");
        // The two spans may be in either order, so the client span is found by its name ending in
        // /demo/cache.
        JsonNode clientSpan = spans.get(0).get("name").asText().endsWith("/demo/cache") ? spans.get(0) : spans.get(1);
        JsonNode serverSpan = clientSpan == spans.get(0) ? spans.get(1) : spans.get(0);
        assertEquals("demo:p:/demo/orders", serverSpan.get("name").asText());
        // The first annotation marks the span kind: sr for the server span and cs for the client
        // span. The host ip is taken from the AppPoint's message IP.
        assertEquals("sr", serverSpan.get("annotations").get(0).get("value").asText());
        assertEquals("127.0.0.1", serverSpan.get("annotations").get(0).get("host").get("ip").asText());
        assertEquals(serverSpan.get("traceId").asLong(), clientSpan.get("traceId").asLong());
        assertEquals(serverSpan.get("id").asLong(), clientSpan.get("parentId").asLong());
        assertEquals("cs", clientSpan.get("annotations").get(0).get("value").asText());
        assertTrue(serverSpan.get("append").toString().contains("\"gray\""), serverSpan.toString());

        List<JsonNode> sla = new ArrayList<>();
        // Metrics get 50 polls, about 5 seconds, and must name the server span
        // demo:p:/demo/orders.
        for (int i = 0; i < 50 && sla.isEmpty(); i++) {
            Thread.sleep(100);
            sla = readJsonLines(talcmon.resolve("demo_metrics.dat"));
        }
        assertTrue(sla.toString().contains("demo:p:/demo/orders"), sla.toString());
        TrackerFactory.stop();
    }

    /**
     * A missing file gives an empty list. A line starting with { is one object, a line starting
     * with [ is an array whose elements are added one by one, and any other line is skipped.
     */
    private static List<JsonNode> readJsonLines(Path file) throws Exception {
        List<JsonNode> nodes = new ArrayList<>();
        if (Files.exists(file)) {
            ObjectMapper mapper = new ObjectMapper();
            for (String line : Files.readAllLines(file)) {
                if (line.startsWith("{")) {
                    nodes.add(mapper.readTree(line));
                } else if (line.startsWith("[")) {
                    mapper.readTree(line).forEach(nodes::add);
                }
            }
        }
        return nodes;
    }
}
