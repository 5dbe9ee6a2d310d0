/*
 * Part of the platform stand-in (see PlatformStubServer): the SIA/IAM service-token issuer,
 * POST /rest/sia/v1/tokens/jwt/{sia|iam} with {"jwt","domain","role"}. A plain stand-in: it issues a fresh random
 * token string for every request that brings a jwt and a domain, answers {"token": ...}, and keeps what it issued.
 */
package com.huawei.platformstub;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SiaTokenEndpoint extends StubEndpoint {
    private final SecureRandom random = new SecureRandom();

    private final List<Issued> issued = new CopyOnWriteArrayList<>();

    @Override
    public String path() {
        return "/rest/sia/v1/tokens/jwt/";
    }

    @Override
    protected void serve(HttpExchange exchange, String type) throws IOException {
        if (!"sia".equals(type) && !"iam".equals(type)) {
            error(exchange, 404, "sia.type.unknown");
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            error(exchange, 405, "sia.method.unsupported");
            return;
        }
        JsonNode request = readJson(exchange);
        String jwt = text(request, "jwt");
        String domain = text(request, "domain");
        if (jwt == null || jwt.isBlank() || domain == null || domain.isBlank()) {
            error(exchange, 400, "sia.jwt.invalid");
            return;
        }
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String token = type + "-" + HexFormat.of().formatHex(bytes);
        issued.add(new Issued(type, jwt, domain, text(request, "role"), token));
        send(exchange, 200, Collections.singletonMap("token", token));
    }

    /**
     * @return the tokens issued so far, oldest first
     */
    public List<Issued> issued() {
        return issued;
    }

    /**
     * one issued token and the request it answered
     */
    public record Issued(String type, String jwt, String domain, String role, String token) {
    }
}
