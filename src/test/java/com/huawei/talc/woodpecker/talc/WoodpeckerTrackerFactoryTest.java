/*
 * The test prepares talc settings with the agent named for this process, reads the agent's socket
 * path from the app version metadata, and starts TalcAgentStub there. It then traces a sampled
 * request: a server span with trace id 1001 and span id 2002, a db sub-span, and a span on a
 * second thread that takes over the request's ThreadExchangeInfo. Two span logs must reach the
 * agent, the sub-thread's first and the server span's second. Their feature ids are resolved by
 * ParseFeatureConfig from URI and method.
 */
package com.huawei.talc.woodpecker.talc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.bsp.deploy.util.AppVersionUtil;
import com.huawei.talc.TalcTestSettings;
import com.huawei.talc.api.AppPoint;
import com.huawei.talc.api.Tracker;
import com.huawei.talc.api.TrackerContext;
import com.huawei.talc.api.TrackerFactory;
import com.huawei.talc.woodpecker.model.Context;
import com.huawei.talc.woodpecker.model.ThreadExchangeInfo;
import com.huawei.talc.woodpecker.model.TrackerBeginInput;
import com.huawei.talc.woodpecker.model.TrackerEndInput;
import com.huawei.talcagent.TalcAgentStub;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/**
 * A sampled request's server span with its sub-spans reaches the talc agent as one SpanLog over RESP.
 */
class WoodpeckerTrackerFactoryTest {
    @Test
    void sampledRequestSpanReachesTheAgent() throws Exception {
        TalcTestSettings.prepare("test-talc-woodpecker", "", true);
        // The socket is the uds of the woodpeckeragent resource in the app_version.json that
        // prepare wrote, since withAgent was true.
        String socket = AppVersionUtil.getInstance().getResourceMeta("woodpeckeragent").getUds();
        try (TalcAgentStub agent = new TalcAgentStub(Paths.get(socket)).start()) {
            assertTrue(TrackerFactory.enableTracker());
            TrackerContext context = new TrackerContext();
            context.setTraceID("1001");
            context.setSpanID("2002");
            context.setSampling(true);
            AppPoint ap = new AppPoint();
            ap.setAppName("demo");
            ap.setProcessName("p");

            Context.addSampling("1"); // as HttpUtils.paresHeader does for "x-sampling: true"
            Tracker server = TrackerFactory.getServerTracker();
            server.begin(context, ap, "http", "/rest/demo/v1/orders", "/rest/demo/v1/orders", "GET");
            WoodpeckerTracker db = WoodpeckerTrackerFactory.getTrackerManager().getClientTracker();
            // The db span begins and ends while the server span is open, so it is sent inside it:
            // one subSpan with objectId demodb and parentSpan 2002.
            db.begin(TrackerBeginInput.builder().method("query").kind("db").url("").objectId("demodb").build());
            db.end(TrackerEndInput.builder().httpCode(0).build());
            // The exchange info is taken on the request thread and set on the new thread before
            // subThreadBegin. That is how the sub-thread span gets trace id 1001 as both its
            // traceId and its referenceId.
            ThreadExchangeInfo exchange = WoodpeckerTrackerFactory.getThreadExchangeInfo();
            Thread sub = new Thread(() -> {
                WoodpeckerTrackerFactory.setThreadExchangeInfo(exchange);
                WoodpeckerTrackerFactory.subThreadBegin("rest", "POST", "/rest/demo/v1/orders/{id}");
                WoodpeckerTrackerFactory.subThreadEnd(200);
            });
            sub.start();
            // join makes the sub-thread span end before server.end, which is why its log is
            // expected at index 0 and the server span's at index 1.
            sub.join();
            server.end(true, 200);

            // Up to 100 polls 100 ms apart, about 10 seconds, for both logs.
            for (int i = 0; i < 100 && agent.spanLogs().size() < 2; i++) {
                Thread.sleep(100);
            }
            assertEquals(2, agent.spanLogs().size(), agent.spanLogs().toString());
            ObjectMapper mapper = new ObjectMapper();
            JsonNode subThreadSpan = mapper.readTree(agent.spanLogs().get(0));
            JsonNode span = mapper.readTree(agent.spanLogs().get(1));
            assertEquals("1001", span.get("traceId").asText());
            assertEquals("2002", span.get("id").asText());
            // GET on /rest/demo/v1/orders maps to DEMO_ORDER_LIST, and POST on
            // /rest/demo/v1/orders/{id} maps to DEMO_ORDER_UPDATE.
            assertEquals("DEMO_ORDER_LIST", span.get("featureId").asText());
            assertEquals("demo", span.get("serviceName").asText());
            assertEquals(200, span.get("httpCode").asInt());
            assertEquals(1, span.get("subSpan").size());
            assertEquals("demodb", span.get("subSpan").get(0).get("objectId").asText());
            assertEquals("2002", span.get("subSpan").get(0).get("parentSpan").asText());
            assertEquals("1001", subThreadSpan.get("traceId").asText());
            assertEquals("1001", subThreadSpan.get("referenceId").asText());
            assertEquals("DEMO_ORDER_UPDATE", subThreadSpan.get("featureId").asText());
            // The same URI with GET has no feature, and the lookup answers an empty string.
            assertEquals("", ParseFeatureConfig.getFeatureIdByUri("/rest/demo/v1/orders/{id}", "GET"), "other method");
        }
    }
}
