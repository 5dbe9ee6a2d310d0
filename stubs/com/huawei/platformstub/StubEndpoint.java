/*
 * Part of the platform stand-in (see PlatformStubServer): the base of its endpoints, with JSON in and out and the
 * platform's error body {"exceptionId": ...} that the biz client parses back into a ServiceException.
 */
package com.huawei.platformstub;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

public abstract class StubEndpoint implements HttpHandler {
    protected static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * @return the path prefix the endpoint serves
     */
    public abstract String path();

    /**
     * answers one request; the relative path is what follows path()
     */
    protected abstract void serve(HttpExchange exchange, String relativePath) throws IOException;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            serve(exchange, exchange.getRequestURI().getPath().substring(path().length()));
        } catch (JsonProcessingException e) {
            error(exchange, 400, "platform.stub.bad_json");
        } catch (RuntimeException e) {
            error(exchange, 500, "platform.stub.error");
        } finally {
            exchange.close();
        }
    }

    protected static JsonNode readJson(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            byte[] body = in.readAllBytes();
            return body.length == 0 ? MAPPER.createObjectNode() : MAPPER.readTree(body);
        }
    }

    protected static void send(HttpExchange exchange, int status, Object json) throws IOException {
        byte[] body = MAPPER.writeValueAsBytes(json);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    protected static void error(HttpExchange exchange, int status, String exceptionId) throws IOException {
        send(exchange, status, Collections.singletonMap("exceptionId", exceptionId));
    }

    protected static String text(JsonNode node, String field) {
        JsonNode value = node.get(field);
        return value == null || value.isNull() ? null : value.asText();
    }
}
