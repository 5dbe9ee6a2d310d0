/*
 * Drives the REST client against the shared launcher. One item goes through a full cycle of
 * create, read, update, patch, head, async get and delete. Then three kinds of failed request are
 * each expected to raise ServiceException. The item URL is built from the id in the create
 * response, so every later call in the first test depends on the POST succeeding.
 */
package com.huawei.bsp.roa.util.restclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.RoaTestServer;

import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The REST client (RestfulFactory / HttpRest) against the launcher's Jetty.
 */
class HttpRestTest {
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        base = RoaTestServer.start();
    }

    @AfterAll
    static void stop() throws Exception {
        RoaTestServer.stop();
    }

    private static RestfulParametes body(String json) {
        RestfulParametes params = new RestfulParametes();
        params.setRawData(json);
        return params;
    }

    @Test
    void callsEveryMethod() throws Exception {
        Restful rest = RestfulFactory.getRestInstance();
        RestfulResponse created = rest.post(base + "/rest/demo/v1/items", body("{\"name\":\"a\"}"));
        assertEquals(201, created.getStatus());
        // Keeps the first run of digits in the created body as the id; for example a body of
        // {"id":12,"name":"a"} gives 12.
        String item = base + "/rest/demo/v1/items/" + created.getResponseContent().replaceAll("\\D*(\\d+).*", "$1");

        RestfulParametes query = new RestfulParametes();
        query.put("name", "x y");
        // The space in the query value comes back unchanged, so the client encodes it and the
        // server decodes it.
        assertEquals("{\"count\":1,\"hello\":\"x y\"}", rest.get(base + "/rest/demo/v1/hello", query).getResponseContent());
        assertTrue(rest.put(item, body("{\"name\":\"b\"}")).getResponseContent().contains("\"name\":\"b\""));
        assertTrue(rest.patch(item, body("{\"name\":\"c\"}")).getResponseContent().contains("\"name\":\"c\""));

        RestfulOptions options = new RestfulOptions();
        options.setHost("127.0.0.1");
        // HEAD goes through options: the host and port are taken from base, and the path is given
        // relative to base.
        options.setPort(Integer.parseInt(base.substring(base.lastIndexOf(':') + 1)));
        options.setRestTimeout(5000);
        RestfulResponse head = rest.head(item.substring(base.length()), new RestfulParametes(), options);
        assertEquals(200, head.getStatus());
        // HEAD carries no body, so the content is empty.
        assertEquals("", head.getResponseContent());

        // The callback completes this future, so the test thread can wait for it with a 10-second
        // limit.
        CompletableFuture<RestfulResponse> async = new CompletableFuture<>();
        rest.asyncGet(item, new RestfulParametes(), new RestfulAsyncCallback() {
            @Override
            public void callback(RestfulResponse response) {
                async.complete(response);
            }

            @Override
            public void handleExcepion(Throwable e) {
                async.completeExceptionally(e);
            }
        });
        assertTrue(async.get(10, TimeUnit.SECONDS).getResponseContent().contains("\"name\":\"c\""));

        assertEquals(200, rest.delete(item, new RestfulParametes()).getStatus());
        RestfulResponse gone = rest.get(item, new RestfulParametes());
        // After delete, the item reads as 404 with the demo's not-found id.
        assertEquals(404, gone.getStatus());
        assertTrue(gone.getResponseContent().contains("demo.not_found"));
    }

    @Test
    void failuresAreServiceExceptions() throws Exception {
        int closedPort;
        // Binds a free port and closes it at once, leaving a port that most likely has no
        // listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Restful rest = RestfulFactory.getRestInstance("http");
        assertThrows(ServiceException.class,
            () -> rest.get("http://127.0.0.1:" + closedPort + "/rest/demo/v1/hello", new RestfulParametes()));
        // A path with no scheme or host fails as well.
        assertThrows(ServiceException.class, () -> rest.get("/rest/demo/v1/hello", new RestfulParametes()));
        // a URI without a host (as the backend prefix makes of an absolute URL) is refused by the request builder
        assertThrows(ServiceException.class,
            () -> rest.get("https://127.0.0.1:26330http://127.0.0.1:18490/x", new RestfulParametes()));
    }
}
