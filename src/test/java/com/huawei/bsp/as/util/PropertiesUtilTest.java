/*
 * Checks PropertiesUtil loading from a file path, from a classpath XML resource, and from both
 * merged, plus the missing-file error and the length of OldUtil.genID.
 */
package com.huawei.bsp.as.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class PropertiesUtilTest {
    @Test
    void loadsFilesThenClasspathPropertiesAndXml() throws Exception {
        // The test depends on the _APP_TMP_DIR environment variable being set.
        Path file = Paths.get(System.getenv("_APP_TMP_DIR"), "a.properties");
        Files.createDirectories(file.getParent());
        Files.write(file, "k=file\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("file", PropertiesUtil.loadProperties(file.toString()).getProperty("k"));

        // Loads the classpath resource, whose k is "xml".
        Properties xml = PropertiesUtil.loadPropertiesEx("008_bsp/settings.xml");
        assertEquals("xml", xml.getProperty("k"));
        // Loading the file on top of the XML properties makes the file's value of k win.
        assertEquals("file", PropertiesUtil.loadProperties(xml, file.toString(), null).getProperty("k"));
        // A missing relative path throws FileNotFoundException instead of returning empty
        // properties.
        assertThrows(FileNotFoundException.class, () -> PropertiesUtil.loadProperties("absent/x.properties"));
        assertEquals(36, OldUtil.genID().length());
    }
}
