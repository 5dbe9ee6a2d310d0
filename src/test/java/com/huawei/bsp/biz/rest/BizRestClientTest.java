/*
 * Starts the Jetty launcher on a free port once for the class, registers GuardedResource with ROA,
 * and drives the biz REST clients against it: the synchronous RestfulProxy client, RestAdapter
 * wrapped around it, the plain RestfulFactory client, and asynchronous calls that report through a
 * callback. Each test checks what the server side recorded or what the client returned.
 * GuardedResource is registered as one instance, so its static TOKENS list and its forbiddenCalls
 * counter persist between tests, and the expectations assume each of its endpoints is hit by one
 * test only.
 */
package com.huawei.bsp.biz.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.bsp.biz.rest.impl.CustomException;
import com.huawei.bsp.biz.util.JsonUtil;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.ROA;
import com.huawei.bsp.roa.annotation.GET;
import com.huawei.bsp.roa.annotation.Path;
import com.huawei.bsp.roa.annotation.Produces;
import com.huawei.bsp.roa.annotation.QueryParam;
import com.huawei.bsp.roa.annotation.Target;
import com.huawei.bsp.roa.common.HttpContext;
import com.huawei.bsp.roa.util.restclient.RestfulAsyncCallback;
import com.huawei.bsp.roa.util.restclient.RestfulFactory;
import com.huawei.bsp.roa.util.restclient.RestfulParametes;
import com.huawei.bsp.roa.util.restclient.RestfulResponse;

import examples.RoaLauncher;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The biz REST client (RestfulProxy, RestAdapter, RestfulAsyncProxy) against the 009/013 Jetty launcher.
 */
class BizRestClientTest {
    private static Server server;

    private static String base;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the launcher pick a free port, and base is then built from the port actually
        // bound, so no test hard-codes one.
        server = RoaLauncher.start(0);
        base = "http://127.0.0.1:" + RoaLauncher.port(server) + "/rest";
        // The /biztest/v1 paths used below are served by this instance, registered after the
        // server is up.
        ROA.addRestfulService(new GuardedResource());
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    @Test
    void addsCacheBusterAndOrgIdAndRetriesOnceOnInvalidToken() throws Exception {
        // Parameters are null, so the token, org id and cache-buster query parameter checked below
        // can only have been added by the client itself.
        RestfulResponse rsp = new RestAdapter(RestfulProxy.getRestful()).get(base + "/biztest/v1/guarded", null);

        assertEquals(200, rsp.getStatus());
        Map<?, ?> body = JsonUtil.unMarshal(rsp.getResponseContent(), Map.class);
        assertEquals("token", body.get("token"));
        assertEquals("default-organization-id", body.get("org"));
        // The _ query parameter must be a 13-digit millisecond timestamp; the raw response is the
        // failure message, so a mismatch shows what came back.
        assertTrue(((String) body.get("ts")).matches("\\d{13}"), rsp.getResponseContent());
        // The first attempt reaches the server with no token and is rejected with
        // ssm.token.invalid, and the retry carries the token, so exactly two entries are recorded,
        // in this order.
        assertEquals(List.of("", "token"), GuardedResource.TOKENS);
    }

    @Test
    void restAdapterRetriesOnceOn403() throws Exception {
        RestfulResponse rsp = new RestAdapter(RestfulProxy.getRestful()).get(base + "/biztest/v1/forbidden-once", null);

        assertEquals(200, rsp.getStatus());
        // forbiddenOnce answers 403 on its first call only, so a 200 with the second body shows
        // that RestAdapter sent a second request.
        assertEquals("\"second\"", rsp.getResponseContent());
    }

    @Test
    void errorBodyIsParsedIntoServiceException() {
        // RestfulProxy is expected to throw instead of returning the error response, carrying the
        // error id and HTTP status from the body.
        ServiceException ex = assertThrows(ServiceException.class,
            () -> RestfulProxy.getRestful().get(base + "/demo/v1/items/999", new RestfulParametes()));

        assertEquals("demo.not_found", ex.getId());
        assertEquals(404, ex.getHttpCode());
    }

    @Test
    void customExceptionIsFormattedByRestExceptionHandler() throws Exception {
        // The plain RestfulFactory client returns the 409 response rather than throwing, so its
        // status and body can be read directly.
        RestfulResponse rsp = RestfulFactory.getRestInstance().get(base + "/biztest/v1/custom", new RestfulParametes());

        assertEquals(409, rsp.getStatus());
        // The body is ConflictException.formatMessage applied to the request, and the URI in it
        // includes the /rest context path.
        assertEquals("{\"conflict\":\"/rest/biztest/v1/custom\"}", rsp.getResponseContent());
    }

    @Test
    void asyncCallsAnswerTheCallback() throws Exception {
        CompletableFuture<RestfulResponse> ok = new CompletableFuture<>();
        // The callback completes the future, and get with a timeout keeps a hung call from
        // blocking the test forever.
        RestfulProxy.getRestful().asyncGet(base + "/demo/v1/hello?name=biz", null, callback(ok));
        assertTrue(ok.get(10, TimeUnit.SECONDS).getResponseContent().contains("\"hello\":\"biz\""));

        CompletableFuture<RestfulResponse> failed = new CompletableFuture<>();
        RestfulProxy.getRestful().asyncGet(base + "/demo/v1/items/999", null, callback(failed));
        // An error answer goes to handleExcepion, so the future fails and get wraps the
        // ServiceException as the cause of an ExecutionException.
        ExecutionException ex = assertThrows(ExecutionException.class, () -> failed.get(10, TimeUnit.SECONDS));
        assertEquals("demo.not_found", ((ServiceException) ex.getCause()).getId());
    }

    @Test
    void createdIsSuccessForAsyncAndSyncCalls() throws Exception {
        RestfulParametes params = new RestfulParametes();
        params.putHttpContextHeader("Content-Type", "application/json");
        params.setRawData("{\"name\":\"biz\"}");
        CompletableFuture<RestfulResponse> created = new CompletableFuture<>();
        // The same params object is sent twice, once asynchronously and once synchronously, and
        // both calls must treat 201 as success rather than an error.
        RestfulProxy.getRestful().asyncPost(base + "/demo/v1/items", params, callback(created));
        assertEquals(201, created.get(10, TimeUnit.SECONDS).getStatus());
        assertEquals(201, RestfulProxy.getRestful().post(base + "/demo/v1/items", params).getStatus());
    }

    /**
     * Adapts the callback interface to a CompletableFuture: a response completes it normally and
     * any Throwable completes it exceptionally, so tests can wait with a timeout.
     */
    private static RestfulAsyncCallback callback(CompletableFuture<RestfulResponse> future) {
        return new RestfulAsyncCallback() {
            @Override
            public void callback(RestfulResponse response) {
                future.complete(response);
            }

            @Override
            public void handleExcepion(Throwable e) {
                future.completeExceptionally(e);
            }
        };
    }

    @Path("/biztest/v1")
    @Target("biztest")
    @Produces({"application/json"})
    public static class GuardedResource {
        // Static and copy-on-write because the server thread appends while the test thread reads;
        // each guarded call adds its token header, or an empty string when the header is missing.
        static final List<String> TOKENS = new CopyOnWriteArrayList<>();

        // Lives on the single registered instance and is never reset, so forbiddenOnce fails only
        // the first call of the whole run.
        private int forbiddenCalls;

        @GET
        @Path("/guarded")
        public Map<String, String> guarded(HttpContext context, @QueryParam("_") String ts) throws ServiceException {
            HttpServletRequest request = context.getHttpServletRequest();
            String token = request.getHeader("x-service-token");
            // Recorded before the check, so the rejected first attempt also appears in TOKENS.
            TOKENS.add(token == null ? "" : token);
            if (token == null) {
                // The test expects the client to react to this id by sending the request again
                // with a token.
                throw new ServiceException("ssm.token.invalid", 400);
            }
            // TreeMap keeps the keys in a fixed order in the JSON answer.
            Map<String, String> result = new TreeMap<>();
            result.put("token", token);
            result.put("org", request.getHeader("x-org-id"));
            result.put("ts", ts);
            return result;
        }

        @GET
        @Path("/forbidden-once")
        public String forbiddenOnce() throws ServiceException {
            // Post-increment: the first call sees 0 and throws 403, and every later call returns
            // the second body.
            if (forbiddenCalls++ == 0) {
                throw new ServiceException("biztest.forbidden", 403);
            }
            // Already JSON-quoted text, which is exactly the response content the test compares.
            return "\"second\"";
        }

        @GET
        @Path("/custom")
        public String custom() {
            throw new ConflictException();
        }
    }

    /**
     * Implementing CustomException lets the REST layer take the HTTP code and message from this
     * exception, which the custom endpoint test reads back as 409 and the formatted body.
     */
    static class ConflictException extends RuntimeException implements CustomException {
        @Override
        public int getHttpCode() {
            return 409;
        }

        @Override
        public String formatMessage(HttpServletRequest request) {
            return "{\"conflict\":\"" + request.getRequestURI() + "\"}";
        }
    }
}
