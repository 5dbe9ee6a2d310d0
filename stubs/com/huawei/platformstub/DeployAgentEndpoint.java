/*
 * Stand-in for the deploy agent (outside Security), GET /rest/plat/deploy-agent/v1/pub-files?project-name=&stage-name=
 * &service-name=&process-type=: answers {"port", "basePath", "files": {relative path: digest}} listing the files under
 * <pubRoot>/<service-name>/ (basePath), each with its SHA-256; an unknown service gets an empty list. Registered on
 * its own server: the deploy agent listens on the local address and port that DeployAgentUtil names.
 */
package com.huawei.platformstub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

public class DeployAgentEndpoint extends StubEndpoint {
    private final Path pubRoot;

    /**
     * @param pubRoot the directory holding one folder of pub files per service
     */
    public DeployAgentEndpoint(Path pubRoot) {
        this.pubRoot = pubRoot;
    }

    @Override
    public String path() {
        return "/rest/plat/deploy-agent/v1/pub-files";
    }

    @Override
    protected void serve(HttpExchange exchange, String rest) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String service = query.get("service-name");
        if (!rest.isEmpty() || !"GET".equals(exchange.getRequestMethod())) {
            error(exchange, 404, "deploy.path.unknown");
            return;
        }
        if (service == null || service.isEmpty() || service.contains("/") || service.contains("..")) {
            error(exchange, 400, "deploy.service.invalid");
            return;
        }
        Path base = pubRoot.resolve(service);
        Map<String, String> files = new LinkedHashMap<>();
        if (Files.isDirectory(base)) {
            try (Stream<Path> walk = Files.walk(base)) {
                walk.filter(Files::isRegularFile).sorted()
                    .forEach(file -> files.put(base.relativize(file).toString(), sha256(file)));
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("port", exchange.getLocalAddress().getPort());
        result.put("basePath", base.toString());
        result.put("files", files);
        send(exchange, 200, result);
    }

    private static String sha256(Path file) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
