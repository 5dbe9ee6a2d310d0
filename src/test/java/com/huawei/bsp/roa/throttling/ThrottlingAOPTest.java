/*
 * Starts the shared launcher and fires concurrent requests for one user at the throttled resource.
 * At least one must be refused with 406 and a throttling marker in the body, while a second user
 * still passes. Results are counted rather than matched to requests, because which parallel call
 * gets a permit is not fixed.
 */
package com.huawei.bsp.roa.throttling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.bsp.roa.RoaTestServer;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Throttling as the launcher wires it (roa-throttling.xml): one permit per second per x-user-id for
 * RoaDemoResource.throttled.
 */
class ThrottlingAOPTest {
    @BeforeAll
    static void start() throws Exception {
        RoaTestServer.start();
    }

    @AfterAll
    static void stop() throws Exception {
        RoaTestServer.stop();
    }

    @Test
    void refusesPastTheLimit() throws Exception {
        // the first call creates the user's limiter (RateLimiterPool adds limiters unsynchronized)
        assertEquals(200, call("u1").statusCode());
        // Four calls for the same user run at once, right after the first call has used that
        // second's permit.
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<CompletableFuture<HttpResponse<String>>> calls = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            calls.add(CompletableFuture.supplyAsync(() -> call("u1"), pool));
        }
        int passed = 0;
        int refused = 0;
        for (CompletableFuture<HttpResponse<String>> call : calls) {
            HttpResponse<String> response = call.get();
            if (response.statusCode() == 200) {
                passed++;
            } else {
                assertEquals(406, response.statusCode());
                assertTrue(response.body().contains("ACESS_THROTTLING"));
                refused++;
            }
        }
        // Shut down only after every future has been joined above.
        pool.shutdown();
        // Only one refusal is required, because calls that land after the one-second window may
        // pass again.
        assertTrue(refused >= 1, passed + " passed, " + refused + " refused");
        // Limiters are kept per user id, so u2 gets its own permit.
        assertEquals(200, call("u2").statusCode());
    }

    private static HttpResponse<String> call(String user) {
        try {
            return RoaTestServer.send("GET", "/rest/demo/v1/throttled", null, "x-user-id", user);
        } catch (Exception e) {
            // Wrapped as unchecked so call can run inside supplyAsync's Supplier, which cannot
            // throw checked exceptions.
            throw new IllegalStateException(e);
        }
    }
}
