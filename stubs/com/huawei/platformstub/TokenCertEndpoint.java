/*
 * Part of the platform stand-in (see PlatformStubServer): the certificate downloads of the token issuers, serving the
 * CA and signing certificate it was set up with (setCertificates), else 404. IAM (iam(): GET /v3/OS-SIMPLE-CERT/ca
 * and /v3/OS-SIMPLE-CERT/certificates) answers each as a PEM; SIA (sia(): GET /rest/sia/v1/certificates) and UAM
 * (uam(): GET /rest/plat/uam/v1/certificates) answer {"ca": PEM, "signingCert": PEM}.
 */
package com.huawei.platformstub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class TokenCertEndpoint extends StubEndpoint {
    private final String path;

    private final boolean pemFiles;

    private volatile Map<String, String> certificates;

    private TokenCertEndpoint(String path, boolean pemFiles) {
        this.path = path;
        this.pemFiles = pemFiles;
    }

    public static TokenCertEndpoint iam() {
        return new TokenCertEndpoint("/v3/OS-SIMPLE-CERT/", true);
    }

    public static TokenCertEndpoint sia() {
        return new TokenCertEndpoint("/rest/sia/v1/certificates", false);
    }

    public static TokenCertEndpoint uam() {
        return new TokenCertEndpoint("/rest/plat/uam/v1/certificates", false);
    }

    @Override
    public String path() {
        return path;
    }

    public TokenCertEndpoint setCertificates(String caPem, String signingCertPem) {
        Map<String, String> certs = new LinkedHashMap<>();
        certs.put("ca", caPem);
        certs.put("signingCert", signingCertPem);
        certificates = certs;
        return this;
    }

    @Override
    protected void serve(HttpExchange exchange, String rest) throws IOException {
        Map<String, String> certs = certificates;
        if (!"GET".equals(exchange.getRequestMethod())) {
            error(exchange, 405, "cert.method.unsupported");
        } else if (certs == null) {
            error(exchange, 404, "cert.not_found");
        } else if (!pemFiles) {
            if (rest.isEmpty()) {
                send(exchange, 200, certs);
            } else {
                error(exchange, 404, "cert.path.unknown");
            }
        } else if ("ca".equals(rest) || "certificates".equals(rest)) {
            byte[] pem = certs.get("ca".equals(rest) ? "ca" : "signingCert").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/x-pem-file");
            exchange.sendResponseHeaders(200, pem.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(pem);
            }
        } else {
            error(exchange, 404, "cert.path.unknown");
        }
    }
}
