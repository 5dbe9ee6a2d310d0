/*
 * Runs one pass of requests through the filters in front of the launcher. An unnormalized path is
 * refused with 400, and internal or unlisted paths with 403. Static scripts get cache headers, a
 * template page is served in min or debug form, and a served request is recorded by the
 * operational log bean.
 */
package com.huawei.bsp.roa.web;

import static com.huawei.bsp.roa.RoaTestServer.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.bsp.roa.RoaTestServer;
import com.huawei.bsp.roa.filter.operationlog.SpringContextHolder;

import examples.RoaLauncher;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The ROA servlet filters in front of the launcher's DispatcherServlet and static files.
 */
class RoaFiltersTest {
    @BeforeAll
    static void start() throws Exception {
        RoaTestServer.start();
    }

    @AfterAll
    static void stop() throws Exception {
        RoaTestServer.stop();
    }

    @Test
    void filters() throws Exception {
        // The ./ segment makes the path unnormalized.
        HttpResponse<String> unnormalized = send("GET", "/rest/demo/./v1/hello", null);
        assertEquals(400, unnormalized.statusCode());
        assertTrue(unnormalized.body().contains("Unormalized URL"));

        HttpResponse<String> denied = send("GET", "/rest/demo/v1/internal", null);
        assertEquals(403, denied.statusCode());
        assertEquals(403, send("GET", "/other/file.txt", null).statusCode());

        HttpResponse<String> script = send("GET", "/static/app.js", null);
        assertEquals("max-age=60", script.headers().firstValue("Cache-Control").orElse(""));
        assertEquals("demo", script.headers().firstValue("ETag").orElse(""));

        assertTrue(send("GET", "/ui/index.etpl", null).body().contains("demo page (min)"));
        // debug=true switches which form of the page is served.
        assertTrue(send("GET", "/ui/index.etpl?debug=true", null).body().contains("demo page (debug)"));

        assertEquals(200, send("GET", "/rest/demo/v1/hello?name=log", null).statusCode());
        // The recording log bean is fetched from the Spring context; its records hold the method,
        // path and status of each request.
        assertTrue(SpringContextHolder.get1BeanOfType(RoaLauncher.RecordingOperationalLog.class).getRecords()
            .contains("GET /rest/demo/v1/hello -> 200"));
    }
}
