/*
 * Part of the platform stand-in (see PlatformStubServer): the UAM user service, GET
 * /rest/plat/uam/v2/users/userinfo?user-name=... answering the user's region id as plain text, from the users the
 * stand-in was given with addUser; an unknown user gets 404 uam.user.not_found.
 */
package com.huawei.platformstub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UamEndpoint extends StubEndpoint {
    private final Map<String, String> regions = new ConcurrentHashMap<>();

    @Override
    public String path() {
        return "/rest/plat/uam/v2/users/userinfo";
    }

    /**
     * @return this, knowing the user and the region the user belongs to
     */
    public UamEndpoint addUser(String userName, String regionId) {
        regions.put(userName, regionId);
        return this;
    }

    @Override
    protected void serve(HttpExchange exchange, String rest) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String user = null;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("user-name=")) {
                user = URLDecoder.decode(pair.substring("user-name=".length()), StandardCharsets.UTF_8);
            }
        }
        if (!rest.isEmpty() || !"GET".equals(exchange.getRequestMethod())) {
            error(exchange, 404, "uam.path.unknown");
        } else if (user == null || !regions.containsKey(user)) {
            error(exchange, 404, "uam.user.not_found");
        } else {
            byte[] body = regions.get(user).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
