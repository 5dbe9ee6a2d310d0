/*
 * Part of the platform stand-in (see PlatformStubServer): the privilege service, GET
 * /rest/plat/priv/v1/operations/auth/global/{operation}/{roles} with a service token (x-service-token), answering
 * true when one of the comma-separated roles may perform the operation in the role-to-operations table it was given
 * (allow), else false; without a token it answers 401.
 */
package com.huawei.platformstub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PrivilegeEndpoint extends StubEndpoint {
    private final Map<String, Set<String>> operationsOfRole = new ConcurrentHashMap<>();

    @Override
    public String path() {
        return "/rest/plat/priv/v1/operations/auth/global/";
    }

    /**
     * @return this, with the role allowed to perform the operations
     */
    public PrivilegeEndpoint allow(String role, String... operations) {
        operationsOfRole.computeIfAbsent(role, key -> ConcurrentHashMap.newKeySet()).addAll(Set.of(operations));
        return this;
    }

    @Override
    protected void serve(HttpExchange exchange, String rest) throws IOException {
        String[] parts = rest.split("/");
        String token = exchange.getRequestHeaders().getFirst("x-service-token");
        if (parts.length != 2 || !"GET".equals(exchange.getRequestMethod())) {
            error(exchange, 404, "priv.path.unknown");
        } else if (token == null || token.isEmpty()) {
            error(exchange, 401, "priv.token.missing");
        } else {
            boolean allowed = false;
            for (String role : parts[1].split(",")) {
                allowed |= operationsOfRole.getOrDefault(role.trim(), Set.of()).contains(parts[0]);
            }
            send(exchange, 200, allowed);
        }
    }
}
