/*
 * Checks ServerConfReader in two modes: parsing a webserver.xml written under _APP_TMP_DIR, and
 * building a default configuration when the file is missing. Both tests first write the
 * application descriptor with local port 8443 through AppVersionUtilTest.writeAppVersion, because
 * the expected https ports come from that descriptor, not from the XML.
 */
package com.huawei.bsp.deploy.util.serverconf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.huawei.bsp.deploy.util.AppVersionUtilTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ServerConfReaderTest {
    @Test
    void parsesWebserverXml() throws Exception {
        AppVersionUtilTest.writeAppVersion("8443");
        Path xml = Paths.get(System.getenv("_APP_TMP_DIR"), "webserver.xml");
        Files.createDirectories(xml.getParent());
        // Connector values are chosen to test rewriting: https has port 1, admin has port c9090,
        // and v6 allows only ipv6 while asking for ipv4.
        Files.write(xml, ("<servers><webserver name=\"web\"><property name=\"threadpool.thread.max\" value=\"64\"/>"
            + "<responseHeaders><header name=\"X-Frame-Options\" value=\"DENY\"/></responseHeaders><connectors>"
            + "<connector name=\"https\" type=\"https\"><property name=\"ip\" value=\"127.0.0.1\"/>"
            + "<property name=\"port\" value=\"1\"/></connector>"
            + "<connector name=\"admin\" type=\"http\"><property name=\"port\" value=\"c9090\"/></connector>"
            + "<connector name=\"v6\" type=\"http\" allowedModel=\"ipv6\"><property name=\"ipModel\" value=\"ipv4\"/>"
            + "</connector></connectors></webserver></servers>").getBytes(StandardCharsets.UTF_8));
        Map<String, ServerConf> confs = new ServerConfReader(xml.toFile()).getServerConfs();
        ServerConf web = confs.get("web");
        assertEquals("64", web.getProperties().get("threadpool.thread.max"));
        assertEquals("DENY", web.getResponseHeaders().get("X-Frame-Options").getValue());
        // The port of the https connector is the descriptor's local port 8443, overriding the 1 in
        // the XML.
        assertEquals("8443", web.getConnectors().get("https").getProperty("port"));
        assertEquals("https", web.getConnectors().get("https").getType());
        // The leading c of c9090 is dropped, leaving 9090.
        assertEquals("9090", web.getConnectors().get("admin").getProperty("port"));
        // The v6 connector is left out because its ipModel ipv4 is not its allowedModel ipv6.
        assertNull(web.getConnectors().get("v6"));
    }

    @Test
    void withoutFileUsesTheEnvConfBuilder() throws Exception {
        AppVersionUtilTest.writeAppVersion("8443");
        // absent.xml is relative to the working directory and must not exist there; the reader
        // then builds a configuration under the name default.
        ServerConf def = new ServerConfReader(new File("absent.xml")).getServerConfs().get("default");
        ConnectorConf https = def.getConnectors().get("httpsport");
        assertEquals("https", https.getType());
        assertEquals("127.0.0.1", https.getProperty("ip"));
        assertEquals("8443", https.getProperty("port"));
        assertEquals("true", https.getProperty("needregister"));
        // Without a file the X-Frame-Options header defaults to SAMEORIGIN, unlike the DENY set in
        // the XML test.
        assertEquals("SAMEORIGIN", def.getResponseHeaders().get("X-Frame-Options").getValue());
    }
}
