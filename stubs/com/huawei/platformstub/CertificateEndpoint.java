/*
 * Part of the platform stand-in (see PlatformStubServer): the unisess certificate service, GET
 * /unisess/v1/certificates answering {"ca": PEM, "signingCert": PEM} with the certificates the stand-in was set up
 * with (setCertificates); before that it answers 404 unisess.certificates.not_found.
 */
package com.huawei.platformstub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class CertificateEndpoint extends StubEndpoint {
    private volatile Map<String, String> certificates;

    @Override
    public String path() {
        return "/unisess/v1/certificates";
    }

    /**
     * @param caPem the CA certificate, PEM
     * @param signingCertPem the token-signing certificate, PEM
     * @return this
     */
    public CertificateEndpoint setCertificates(String caPem, String signingCertPem) {
        Map<String, String> certs = new LinkedHashMap<>();
        certs.put("ca", caPem);
        certs.put("signingCert", signingCertPem);
        certificates = certs;
        return this;
    }

    @Override
    protected void serve(HttpExchange exchange, String rest) throws IOException {
        if (!rest.isEmpty() || !"GET".equals(exchange.getRequestMethod())) {
            error(exchange, 404, "unisess.path.unknown");
        } else if (certificates == null) {
            error(exchange, 404, "unisess.certificates.not_found");
        } else {
            send(exchange, 200, certificates);
        }
    }
}
