/*
 * Part of the platform stand-in (see PlatformStubServer): the UniSession service, /i/unisess/v1/sessions/self for the
 * session named by header X-Uni-Session-Id. PUT with a JSON object stores (merges) that session's attributes, GET
 * answers them; a session it was not told about gets 404 unisess.session.not_found.
 */
package com.huawei.platformstub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UniSessionEndpoint extends StubEndpoint {
    private static final String SESSION_HEADER = "X-Uni-Session-Id";

    private final Map<String, ObjectNode> sessions = new ConcurrentHashMap<>();

    @Override
    public String path() {
        return "/i/unisess/v1/sessions/self";
    }

    @Override
    protected void serve(HttpExchange exchange, String rest) throws IOException {
        String sessionId = exchange.getRequestHeaders().getFirst(SESSION_HEADER);
        if (!rest.isEmpty()) {
            error(exchange, 404, "unisess.path.unknown");
        } else if (sessionId == null || sessionId.isBlank()) {
            error(exchange, 400, "unisess.session.missing");
        } else if ("PUT".equals(exchange.getRequestMethod())) {
            JsonNode attributes = readJson(exchange);
            if (!attributes.isObject()) {
                error(exchange, 400, "unisess.attributes.invalid");
                return;
            }
            ObjectNode session = sessions.computeIfAbsent(sessionId, id -> MAPPER.createObjectNode());
            session.setAll((ObjectNode) attributes);
            send(exchange, 200, session);
        } else if (!sessions.containsKey(sessionId)) {
            error(exchange, 404, "unisess.session.not_found");
        } else if ("GET".equals(exchange.getRequestMethod())) {
            send(exchange, 200, sessions.get(sessionId));
        } else {
            error(exchange, 405, "unisess.method.unsupported");
        }
    }
}
