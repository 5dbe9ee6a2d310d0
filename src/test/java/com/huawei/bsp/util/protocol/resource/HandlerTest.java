package com.huawei.bsp.util.protocol.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class HandlerTest {
    @Test
    void resourceUrlsReadClasspathResourcesByPackageName() throws Exception {
        // Java looks for a handler of the resource protocol as <package>.resource.Handler under
        // the packages listed here, so the property must be set before the first resource URL is
        // made.
        System.setProperty("java.protocol.handler.pkgs", "com.huawei.bsp.util.protocol");
        try (InputStream in = new URL("resource://etc.log4j.log4j2.xml").openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("OSSRolloverStrategy"));
        }
        FileNotFoundException e = assertThrows(FileNotFoundException.class,
            () -> new URL("resource://etc.absent.xml").openStream());
        assertEquals("[iupr_0002]: the resource of URL resource://etc.absent.xml is not found.", e.getMessage());
    }
}
