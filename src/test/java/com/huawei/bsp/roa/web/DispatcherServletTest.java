/*
 * Sends raw HTTP requests to the launcher's dispatcher and checks status, headers and JSON or XML
 * bodies. It covers routing and not-found cases, conditional GET by ETag, async and future
 * results, validation failures as 400 with an exception id and reason arguments, links filled into
 * returned items, and XML collections. Bodies are parsed with one shared Jackson mapper, and
 * createItem posts an item and returns its id. Items created by one test stay on the server for
 * the others, so tests read ids back instead of assuming them.
 */
package com.huawei.bsp.roa.web;

import static com.huawei.bsp.roa.RoaTestServer.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.bsp.roa.RoaTestServer;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * ROA jobs through DispatcherServlet in the launcher's Jetty: serving, async, parameter validation, links, XML.
 */
class DispatcherServletTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final String JSON = "application/json";

    @BeforeAll
    static void start() throws Exception {
        RoaTestServer.start();
    }

    @AfterAll
    static void stop() throws Exception {
        RoaTestServer.stop();
    }

    private static JsonNode json(HttpResponse<String> response) throws Exception {
        return MAPPER.readTree(response.body());
    }

    private static int createItem(String name) throws Exception {
        HttpResponse<String> created = send("POST", "/rest/demo/v1/items", "{\"name\":\"" + name + "\"}",
            "Content-Type", JSON);
        assertEquals(201, created.statusCode());
        // The id is taken from the 201 body and returned as an int.
        return json(created).get("id").asInt();
    }

    @Test
    void servesResource() throws Exception {
        HttpResponse<String> hello = send("GET", "/rest/demo/v1/hello?name=roa&count=3", null);
        assertEquals(200, hello.statusCode());
        assertTrue(hello.headers().firstValue("Content-Type").orElse("").startsWith(JSON));
        // Both query values reach the resource: count=3 and name=roa come back in the JSON.
        assertEquals("{\"count\":3,\"hello\":\"roa\"}", hello.body());
        // Without a name, the resource answers with world.
        assertEquals("world", json(send("GET", "/rest/demo/v1/hello", null)).get("hello").asText());

        int id = createItem("first");
        assertEquals("first", json(send("GET", "/rest/demo/v1/items/" + id, null)).get("name").asText());

        HttpResponse<String> text = send("GET", "/rest/demo/v1/text", null);
        assertTrue(text.headers().firstValue("Content-Type").orElse("").startsWith("text/plain"));
        assertTrue(text.body().startsWith("items: "));

        // An unknown path under the demo service and a path outside any service both give 404.
        assertEquals(404, send("GET", "/rest/demo/v1/nothing/here", null).statusCode());
        assertEquals(404, send("GET", "/rest/other", null).statusCode());
        // A known route with an unknown id also gives 404, and its body carries the exceptionId.
        HttpResponse<String> missing = send("GET", "/rest/demo/v1/items/999", null);
        assertEquals(404, missing.statusCode());
        assertEquals("demo.not_found", json(missing).get("exceptionId").asText());

        HttpResponse<String> cached = send("GET", "/rest/demo/v1/version", null);
        // orElseThrow fails the test if no ETag header is sent.
        String etag = cached.headers().firstValue("ETag").orElseThrow();
        assertTrue(cached.headers().firstValue("Cache-Control").orElse("").contains("max-age=60"));
        // Sending back the same ETag in If-None-Match gives 304; any other value gives a full 200.
        assertEquals(304, send("GET", "/rest/demo/v1/version", null, "If-None-Match", etag).statusCode());
        assertEquals(200, send("GET", "/rest/demo/v1/version", null, "If-None-Match", "other").statusCode());
    }

    @Test
    void asyncResponses() throws Exception {
        HttpResponse<String> async = send("GET", "/rest/demo/v1/async?name=a", null);
        assertEquals(200, async.statusCode());
        assertEquals("{\"async\":\"a\"}", async.body());
        assertEquals("{\"future\":\"f\"}", send("GET", "/rest/demo/v1/future?name=f", null).body());
    }

    @Test
    void badParametersAre400() throws Exception {
        // count=11 is over the limit of 10 named in the reason argument.
        HttpResponse<String> query = send("GET", "/rest/demo/v1/hello?count=11", null);
        assertEquals(400, query.statusCode());
        assertEquals("framwork.remote.Paramerror", json(query).get("exceptionId").asText());
        assertEquals("count must be less than or equal to 10", json(query).get("reasonArgs").get(0).asText());

        // A blank name is refused, and so is a non-numeric path id.
        assertEquals(400, send("POST", "/rest/demo/v1/items", "{\"name\":\" \"}", "Content-Type", JSON)
            .statusCode());
        assertEquals(400, send("GET", "/rest/demo/v1/items/abc", null).statusCode());
        // An unknown property, nme, gives 400 and is named in reasonArgs.
        HttpResponse<String> badJson = send("POST", "/rest/demo/v1/items", "{\"nme\":\"x\"}", "Content-Type", JSON);
        assertEquals(400, badJson.statusCode());
        assertEquals("nme", json(badJson).get("reasonArgs").get(0).asText());
        // Six tags exceed the allowed size and the reason names tags; two tags pass in the request
        // below.
        HttpResponse<String> tooMany = send("POST", "/rest/demo/v1/items",
            "{\"name\":\"t\",\"tags\":[\"1\",\"2\",\"3\",\"4\",\"5\",\"6\"]}", "Content-Type", JSON);
        assertEquals(400, tooMany.statusCode());
        assertEquals("tags", json(tooMany).get("reasonArgs").get(0).asText());
        assertEquals(201, send("POST", "/rest/demo/v1/items", "{\"name\":\"t\",\"tags\":[\"1\",\"2\"]}",
            "Content-Type", JSON).statusCode());
    }

    @Test
    void addLinksFillsReturnedObjects() throws Exception {
        createItem("linked");
        // Reads the first link of the first listed item; createItem makes sure the list is not
        // empty.
        JsonNode link = json(send("GET", "/rest/demo/v1/items", null)).get(0).get("rest").get(0);
        assertEquals("item", link.get("rel").asText());
        // The href keeps {id} as a literal template with a trailing slash, on the loopback host
        // and any port.
        assertTrue(link.get("href").asText().matches("http://127\\.0\\.0\\.1:\\d+/rest/demo/v1/items/\\{id}/"));
    }

    @Test
    void xmlCollectionBodies() throws Exception {
        HttpResponse<String> xml = send("POST", "/rest/demo/v1/items/xml",
            "<collection><item><name>x1</name></item><item><name>x2</name></item></collection>",
            "Content-Type", "application/xml");
        assertEquals(200, xml.statusCode());
        // (?s) lets .* span newlines; the first item must get a numeric id element before its
        // name.
        assertTrue(xml.body().matches("(?s).*<collection>\\s*<item>\\s*<id>\\d+</id>\\s*<name>x1</name>.*"
            + "<name>x2</name>\\s*</item>\\s*</collection>\\s*"), xml.body());
    }
}
