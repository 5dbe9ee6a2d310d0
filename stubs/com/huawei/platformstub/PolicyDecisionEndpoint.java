/*
 * Part of the platform stand-in (see PlatformStubServer): the privilege service's policy decision point, POST
 * /rest/plat/priv/v1/policy/authentication with {"userId": n, "requests": [{"requestId", "action", "resource"}]}.
 * Each request is decided from the grants it was given (grant): true when the user holds the action, or, for a
 * request naming a resource (project) instead, when the user was granted that resource. Answers
 * {"results": [{"requestId", "result"}]} in request order.
 */
package com.huawei.platformstub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PolicyDecisionEndpoint extends StubEndpoint {
    private final Map<Integer, Set<String>> grants = new ConcurrentHashMap<>();

    @Override
    public String path() {
        return "/rest/plat/priv/v1/policy/authentication";
    }

    /**
     * @return this, with the user granted these actions or resources
     */
    public PolicyDecisionEndpoint grant(int userId, String... actionsOrResources) {
        grants.computeIfAbsent(userId, key -> ConcurrentHashMap.newKeySet()).addAll(Set.of(actionsOrResources));
        return this;
    }

    @Override
    protected void serve(HttpExchange exchange, String rest) throws IOException {
        if (!rest.isEmpty() || !"POST".equals(exchange.getRequestMethod())) {
            error(exchange, 404, "priv.path.unknown");
            return;
        }
        JsonNode request = readJson(exchange);
        JsonNode requests = request.get("requests");
        if (request.get("userId") == null || !request.get("userId").canConvertToInt() || requests == null
            || !requests.isArray()) {
            error(exchange, 400, "priv.request.invalid");
            return;
        }
        Set<String> granted = grants.getOrDefault(request.get("userId").asInt(), Set.of());
        ObjectNode answer = MAPPER.createObjectNode();
        ArrayNode results = answer.putArray("results");
        for (JsonNode item : requests) {
            String action = text(item, "action");
            String resource = text(item, "resource");
            String asked = action != null ? action : resource;
            results.addObject().put("requestId", text(item, "requestId"))
                .put("result", asked != null && granted.contains(asked));
        }
        send(exchange, 200, answer);
    }
}
