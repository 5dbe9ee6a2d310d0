/*
 * Stand-in for the platform's REST services (SIA/IAM token issuing, UniSession, audit, UAM, certificates, privileges,
 * policy decisions, token certificates), which run outside Security. One JDK HTTP server on this machine serves every
 * endpoint, each a StubEndpoint registered under its path prefix in defaultEndpoints(). It binds to the address of the
 * setting globalBackendLBFloatIPAddr (127.0.0.1 when unset) on the given port (0: a free one); clients reach it through
 * the restclient's default server, system property roa.restclient.server=<url()>. From the command line, a properties
 * file fills the endpoints' tables (main; sample: platform-stub.properties beside this file).
 */
package com.huawei.platformstub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PlatformStubServer implements AutoCloseable {
    /**
     * the setting naming the platform's address
     */
    public static final String HOST_SETTING = "globalBackendLBFloatIPAddr";

    /**
     * the restclient setting that points relative service paths at this server
     */
    public static final String CLIENT_SETTING = "roa.restclient.server";

    private final HttpServer server;

    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "platform-stub");
        thread.setDaemon(true);
        return thread;
    });

    private final Map<String, StubEndpoint> endpoints = new LinkedHashMap<>();

    public PlatformStubServer(String host, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.setExecutor(executor);
    }

    /**
     * @return a server on the platform address (setting globalBackendLBFloatIPAddr, else 127.0.0.1)
     * @throws IOException bind failed
     */
    public static PlatformStubServer onPlatformAddress(int port) throws IOException {
        String host = System.getenv(HOST_SETTING);
        return new PlatformStubServer(host == null || host.isBlank() ? "127.0.0.1" : host.trim(), port);
    }

    /**
     * registers the endpoints of the platform services
     *
     * @return this
     */
    public PlatformStubServer defaultEndpoints() {
        add(new SiaTokenEndpoint());
        add(new UniSessionEndpoint());
        add(new AuditEndpoint());
        add(new UamEndpoint());
        add(new CertificateEndpoint());
        add(new PrivilegeEndpoint());
        add(new PolicyDecisionEndpoint());
        add(TokenCertEndpoint.iam());
        add(TokenCertEndpoint.sia());
        add(TokenCertEndpoint.uam());
        return this;
    }

    public PlatformStubServer add(StubEndpoint endpoint) {
        endpoints.put(endpoint.path(), endpoint);
        server.createContext(endpoint.path(), endpoint);
        return this;
    }

    /**
     * @return the registered endpoint of that type, for reading what it received
     */
    public <T extends StubEndpoint> T endpoint(Class<T> type) {
        return endpoints.values().stream().filter(type::isInstance).map(type::cast).findFirst()
            .orElseThrow(() -> new IllegalArgumentException("no endpoint " + type.getSimpleName()));
    }

    public PlatformStubServer start() {
        server.start();
        return this;
    }

    /**
     * @return http://host:port of the running server
     */
    public String url() {
        InetSocketAddress address = server.getAddress();
        String host = address.getAddress().getHostAddress();
        return "http://" + (host.indexOf(':') >= 0 ? "[" + host + "]" : host) + ":" + address.getPort();
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * fills the endpoints' tables from a properties file: allow.<role> = operations (PrivilegeEndpoint),
     * user.<name> = region id (UamEndpoint), grant.<user id> = actions or resources (PolicyDecisionEndpoint), lists
     * comma-separated; certificates.ca and certificates.signingCert name two PEM files served by the unisess, IAM,
     * SIA and UAM certificate endpoints
     */
    private void load(Path file) throws IOException {
        Properties tables = new Properties();
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            tables.load(in);
        }
        for (String key : tables.stringPropertyNames()) {
            String name = key.substring(key.indexOf('.') + 1);
            String[] values = tables.getProperty(key).trim().split("\\s*,\\s*");
            if (key.startsWith("allow.")) {
                endpoint(PrivilegeEndpoint.class).allow(name, values);
            } else if (key.startsWith("user.")) {
                endpoint(UamEndpoint.class).addUser(name, values[0]);
            } else if (key.startsWith("grant.")) {
                endpoint(PolicyDecisionEndpoint.class).grant(Integer.parseInt(name), values);
            } else if (!key.startsWith("certificates.")) {
                throw new IllegalArgumentException("unknown key " + key + " in " + file);
            }
        }
        if (tables.getProperty("certificates.ca") != null) {
            String ca = Files.readString(Paths.get(tables.getProperty("certificates.ca").trim()));
            String signingCert = Files.readString(Paths.get(tables.getProperty("certificates.signingCert").trim()));
            endpoint(CertificateEndpoint.class).setCertificates(ca, signingCert);
            endpoints.values().stream().filter(TokenCertEndpoint.class::isInstance)
                .forEach(endpoint -> ((TokenCertEndpoint) endpoint).setCertificates(ca, signingCert));
        }
    }

    /**
     * PlatformStubServer [port [tables.properties]]: serves until killed, with the tables of the file (see load).
     */
    public static void main(String[] args) throws Exception {
        PlatformStubServer stub = onPlatformAddress(args.length > 0 ? Integer.parseInt(args[0]) : 0)
            .defaultEndpoints();
        if (args.length > 1) {
            stub.load(Paths.get(args[1]));
        }
        stub.start();
        System.out.println("platform stand-in on " + stub.url() + " " + stub.endpoints.keySet());
        System.out.println("clients: -D" + CLIENT_SETTING + "=" + stub.url());
        Thread.currentThread().join();
    }
}
