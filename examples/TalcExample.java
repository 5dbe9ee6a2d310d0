/*
 * Fills in configuration system properties, looks up an agent resource and, if one exists, starts
 * a local agent on its UDS path. It then opens a server span and a nested client span and closes
 * them in reverse order. Whether the agent was started decides what is polled afterwards: the
 * agent's collected span logs, or lines appearing in the .dat file. System.exit ends the run.
 */
package examples;

import com.huawei.bsp.deploy.model.ResourceMeta;
import com.huawei.bsp.deploy.util.AppVersionUtil;
import com.huawei.talc.api.AppPoint;
import com.huawei.talc.api.Tracker;
import com.huawei.talc.api.TrackerContext;
import com.huawei.talc.api.TrackerFactory;
import com.huawei.talc.woodpecker.model.Context;
import com.huawei.talcagent.TalcAgentStub;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * 015_talc: traces one request with a Redis call, using the settings shipped in 015_talc/conf.
 * When the app version file names the talc agent for this process (env PROCESS_NAME=talcdemo NODE_ID=1
 * PROCESS_SLOT=1, and UDS_ROOT), the Woodpecker span log goes to the agent stand-in; else the legacy TALC span
 * is written to target/talc-example/talcmon/0/demo_talc.dat.
 */
public class TalcExample {
    public static void main(String[] args) throws Exception {
        // Created first because TalcLogPath is set to this directory and the .dat path resolves
        // under it.
        Path logDir = Files.createDirectories(Paths.get("target", "talc-example").toAbsolutePath());
        Path talcDat = logDir.resolve("talcmon/0/demo_talc.dat");
        // Deleting a leftover file stops the polling loop below from reading lines from an earlier
        // run.
        Files.deleteIfExists(talcDat);
        // setDefault fills only unset properties, so values given with -D on the command line win.
        setDefault("APP_ROOT", new File("015_talc/conf").getAbsolutePath());
        setDefault("APP_CONF_FILE", new File("015_talc/conf/etc/app_version.json").getAbsolutePath());
        setDefault("TalcLogPath", logDir.toString());
        setDefault("APP_NAME", "demo");

        // A null result leaves agent null, which picks the file branch after the spans.
        ResourceMeta agentMeta = AppVersionUtil.getInstance().getResourceMeta("woodpeckeragent");
        TalcAgentStub agent = agentMeta == null ? null : new TalcAgentStub(Paths.get(agentMeta.getUds())).start();
        System.out.println("tracing on: " + TrackerFactory.enableTracker() + ", talc agent: "
                + (agent == null ? "none (legacy TALC files)" : agentMeta.getUds()));

        AppPoint ap = new AppPoint();
        ap.setAppName("demo");
        ap.setProcessName("talcdemo");
        ap.setMessageIP("127.0.0.1");
        ap.setMessagePort(8080);
        TrackerContext request = new TrackerContext();
        request.setTraceID("1001");
        request.setSpanID("2002");
        request.setSampling(true);
        Context.addSampling("1");
        // The server span begins before the client span and ends after it, so the Redis call is
        // nested inside the request.
        Tracker server = TrackerFactory.getServerTracker();
        server.begin(request, ap, "http", "/rest/demo/v1/orders", "/rest/demo/v1/orders", "GET");
        Tracker redis = TrackerFactory.getClientTracker();
        redis.begin(new TrackerContext(), ap, "redis", "/demo/cache", "/demo/cache", "get");
        redis.end(true, 0);
        server.end(true, 200);

        if (agent != null) {
            // Polls at most 50 times at 100 ms, about 5 seconds, and stops as soon as the agent
            // holds any span log.
            for (int i = 0; i < 50 && agent.spanLogs().isEmpty(); i++) {
                Thread.sleep(100);
            }
            System.out.println("the talc agent received: " + agent.spanLogs());
            agent.close();
        } else {
            List<String> lines = List.of();
            // the writer flushes every 10 s
            for (int i = 0; i < 150 && lines.isEmpty(); i++) {
                Thread.sleep(100);
                lines = Files.exists(talcDat) ? Files.readAllLines(talcDat) : List.of();
            }
            System.out.println(talcDat + ":");
            lines.forEach(System.out::println);
        }
        // Ends the JVM even if other non-daemon threads are still running.
        System.exit(0);
    }

    /**
     * Sets a system property only when it has no value yet.
     */
    private static void setDefault(String key, String value) {
        if (System.getProperty(key) == null) {
            System.setProperty(key, value);
        }
    }
}
