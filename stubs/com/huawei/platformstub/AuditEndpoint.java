/*
 * Part of the platform stand-in (see PlatformStubServer): the platform audit service. POST /rest/plat/audit/v1/logs
 * (one operation log), /logs/bulk (a JSON array of them), /seculogs and /systemlogs (one log each) keeps every log it
 * receives under its kind and answers the serial number it gave (a bulk answers {"count": n}); GET on the same paths
 * lists what it keeps.
 */
package com.huawei.platformstub;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class AuditEndpoint extends StubEndpoint {
    private final Map<String, List<JsonNode>> logs = new ConcurrentHashMap<>();

    private final List<Integer> bulkSizes = new CopyOnWriteArrayList<>();

    private final AtomicLong serial = new AtomicLong();

    @Override
    public String path() {
        return "/rest/plat/audit/v1/";
    }

    @Override
    protected void serve(HttpExchange exchange, String kind) throws IOException {
        boolean bulk = "logs/bulk".equals(kind);
        String store = bulk ? "logs" : kind;
        if (!"logs".equals(store) && !"seculogs".equals(store) && !"systemlogs".equals(store)) {
            error(exchange, 404, "audit.path.unknown");
        } else if ("GET".equals(exchange.getRequestMethod())) {
            send(exchange, 200, logs(store));
        } else if (!"POST".equals(exchange.getRequestMethod())) {
            error(exchange, 405, "audit.method.unsupported");
        } else {
            JsonNode body = readJson(exchange);
            if (bulk != body.isArray() || body.size() == 0) {
                error(exchange, 400, "audit.log.invalid");
                return;
            }
            List<JsonNode> kept = logs.computeIfAbsent(store, key -> new CopyOnWriteArrayList<>());
            if (bulk) {
                body.forEach(kept::add);
                bulkSizes.add(body.size());
                send(exchange, 200, Collections.singletonMap("count", body.size()));
            } else {
                kept.add(body);
                send(exchange, 200, serial.incrementAndGet());
            }
        }
    }

    /**
     * @param kind logs (operation logs), seculogs or systemlogs
     * @return the logs of that kind received so far, oldest first
     */
    public List<JsonNode> logs(String kind) {
        return new ArrayList<>(logs.getOrDefault(kind, Collections.emptyList()));
    }

    /**
     * @return the number of logs in each bulk request, oldest first
     */
    public List<Integer> bulkSizes() {
        return bulkSizes;
    }
}
