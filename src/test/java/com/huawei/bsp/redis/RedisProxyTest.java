/*
 * Exercises the tracing Redis proxy end to end. It runs set, get, del and exists in both a sharded
 * and a cluster container, and checks that a cluster entry that cannot connect raises an error. It
 * also checks that a traced call produces a span, which is sent to a stub agent listening on a
 * socket. The cluster-failure test patches the shared appversion file in place and restores it in
 * finally, so other readers of that file see the extra entry while the test runs.
 */
package com.huawei.bsp.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.bsp.datasource.DataSourceTestSettings;
import com.huawei.bsp.deploy.util.AppVersionUtil;
import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.talc.TalcTestSettings;
import com.huawei.talc.api.AppPoint;
import com.huawei.talc.api.Tracker;
import com.huawei.talc.api.TrackerContext;
import com.huawei.talc.api.TrackerFactory;
import com.huawei.talc.woodpecker.model.Context;
import com.huawei.talcagent.TalcAgentStub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The tracing Redis proxy over the sharded pool and over the three-master cluster of .ci/run.
 */
class RedisProxyTest {
    @BeforeAll
    static void settings() throws Exception {
        TalcTestSettings.prepare("test-talc-001-redis", "redis_enable=1", true);
        DataSourceTestSettings.prepare();
    }

    @Test
    void shardedAndClusterMode() {
        // The same key and calls run against both containers; the container name is stored as the
        // value, so a mix-up between them would show in get.
        for (String name : new String[] {"cache", "clustercache"}) {
            JedisCommandsEx redis = RedisProxy.newInstance(name);
            assertEquals("OK", redis.set("001:proxy", name));
            assertEquals(name, redis.get("001:proxy"));
            // del returns the number of removed keys, one here.
            assertEquals(Long.valueOf(1), redis.del("001:proxy"));
            assertFalse(redis.exists("001:proxy"), name);
        }
    }

    @Test
    void clusterThatCannotBeReachedTwiceIsAnError() throws Exception {
        // cluster mode over the plain Redis of 6379: building the JedisCluster fails with a data error on both tries
        Path file = Paths.get(DefaultEnvUtil.getAppRoot(), "etc/sysconf/redis/appversion");
        String text = Files.readString(file);
        // Inserts a new entry as the first member of the databases object by replacing its opening
        // text, so the file must contain exactly that text for the patch to apply.
        Files.writeString(file, text.replace("\"databases\": {", "\"databases\": {\n    \"plainascluster\": [{\"dbName\": "
            + "\"plainascluster\", \"type\": \"redis\", \"containerMode\": \"cluster\", \"serverName\": \"127.0.0.1\", "
            + "\"port\": 6379}],"));
        try {
            JedisCommandsEx redis = RedisProxy.newInstance("plainascluster");
            // newInstance is expected to succeed; the failure only surfaces on the first command.
            assertThrows(RedisAccessException.class, () -> redis.get("001:proxy"));
        } finally {
            // Writes the original text back even when an assert fails.
            Files.writeString(file, text);
        }
    }

    @Test
    void tracedCallRecordsSpan() throws Exception {
        // The socket path is read from the same resource metadata the tracker uses, so the stub
        // listens where spans are sent.
        String socket = AppVersionUtil.getInstance().getResourceMeta("woodpeckeragent").getUds();
        try (TalcAgentStub agent = new TalcAgentStub(Paths.get(socket)).start()) {
            TrackerContext context = new TrackerContext();
            context.setTraceID("4001");
            context.setSpanID("4002");
            context.setSampling(true);
            AppPoint ap = new AppPoint();
            ap.setAppName("demo");
            ap.setProcessName("p");
            Context.addSampling("1");
            Tracker server = TrackerFactory.getServerTracker();
            // The Redis call sits between begin and end, so it is recorded as a sub-span of this
            // server span.
            server.begin(context, ap, "http", "/rest/demo/v1/orders", "/rest/demo/v1/orders", "GET");
            RedisProxy.newInstance("cache").set("001:traced", "x");
            server.end(true, 200);

            // Spans arrive asynchronously; this polls up to 100 times at 100 ms, about 10 seconds,
            // before reading the first log.
            for (int i = 0; i < 100 && agent.spanLogs().isEmpty(); i++) {
                Thread.sleep(100);
            }
            JsonNode subSpans = new ObjectMapper().readTree(agent.spanLogs().get(0)).get("subSpan");
            // Exactly one sub-span is expected: the set call, with kind redis.
            assertEquals(1, subSpans.size(), subSpans.toString());
            assertEquals("set", subSpans.get(0).get("url").asText());
            assertEquals("redis", subSpans.get(0).get("kind").asText());
        }
    }
}
