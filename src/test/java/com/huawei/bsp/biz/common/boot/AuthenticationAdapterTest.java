/*
 * Writes a URL authorization file that maps two demo URLs to operation ids. It then starts a stub
 * server whose privilege endpoint grants the viewer role only demo.read, and starts the launcher.
 * Requests carry the roles guest and viewer: hello must pass with 200 and items must be refused
 * with 403. The file is written before the launcher starts so that it is read at startup. The
 * server, the stub and the file are each released in nested finally blocks.
 */
package com.huawei.bsp.biz.common.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.bsp.biz.rest.RestfulBackendProxy;
import com.huawei.bsp.roa.util.restclient.RestfulFactory;
import com.huawei.platformstub.PlatformStubServer;
import com.huawei.platformstub.PrivilegeEndpoint;

import examples.RoaLauncher;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;

/**
 * 009's URLAuthFilter asks 012's AuthenticationAdapter, which asks the privilege stand-in: the role may read
 * (hello) but not list the items.
 */
class AuthenticationAdapterTest {
    @Test
    void privilegeServiceAllowsOneOperationAndRefusesAnother() throws Exception {
        Path authConf = Paths.get(DefaultEnvUtil.getAppRoot(), "etc/framework/url.auth.xml");
        Files.createDirectories(authConf.getParent());
        Files.writeString(authConf, "<auth><operation id=\"demo.read\"><url>/rest/demo/v1/hello</url></operation>"
            + "<operation id=\"demo.list\"><url>/rest/demo/v1/items</url></operation></auth>");
        try (PlatformStubServer stub = new PlatformStubServer("127.0.0.1", 0).defaultEndpoints().start()) {
            System.setProperty(PlatformStubServer.CLIENT_SETTING, stub.url());
            // the backend calls go to the stand-in over plain HTTP, not to the https ER of globalBackendLBFloatIPAddr
            RestfulBackendProxy.setRest(RestfulFactory.getRestInstance());
            // Only viewer is granted, and only demo.read, so guest adds nothing and items has no
            // grant at all.
            stub.endpoint(PrivilegeEndpoint.class).allow("viewer", "demo.read");
            Server server = RoaLauncher.start(0);
            try {
                String base = "http://127.0.0.1:" + RoaLauncher.port(server) + "/rest/demo/v1/";
                assertEquals(200, get(base + "hello"));
                assertEquals(403, get(base + "items"));
            } finally {
                server.stop();
            }
        } finally {
            Files.deleteIfExists(authConf);
        }
    }

    private static int get(String url) throws Exception {
        // These headers give the source and the roles that the authorization check reads; every
        // request sends the same pair.
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).header("x-reqfrom", "er")
            .header("x-user-roles", "guest,viewer").build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).statusCode();
    }
}
