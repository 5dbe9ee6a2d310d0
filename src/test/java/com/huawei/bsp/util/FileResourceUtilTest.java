/*
 * Builds a tree under $OSS_ROOT/etc/pub holding demo-1.0 and other-2.0, where other carries
 * customized copies of demo's pub and i18n files. Demo's lookups must merge the two: keys found
 * only in demo keep their value, and keys found in both take the customized value. It also checks
 * the language list, the app list without version suffixes, and the path of demo's own file.
 */
package com.huawei.bsp.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class FileResourceUtilTest {
    /**
     * Creates the parent directories first, so any nested path can be written.
     */
    private static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void pubAndI18nFilesOfAnAppWithCustomisations() throws Exception {
        Path pub = Paths.get(System.getenv("OSS_ROOT"), "etc", "pub");
        write(pub.resolve("demo-1.0/pub/conf.properties"), "a=1\nb=1\n");
        write(pub.resolve("other-2.0/pub/customized_pub/demo/pub/conf.properties"), "b=2\n");
        write(pub.resolve("demo-1.0/pub/i18n/en_US/msg.properties"), "hello=Hello\nbye=Bye\n");
        write(pub.resolve("other-2.0/pub/customized_pub/demo/pub/i18n/en_US/msg.properties"), "bye=Ciao\n");

        Properties conf = FileResourceUtil.getAppPubProperties("demo", "conf.properties");
        assertEquals("1", conf.getProperty("a"));
        // b is 1 in demo's own file and 2 in the customized copy; the customized value wins.
        assertEquals("2", conf.getProperty("b"));
        Properties msg = FileResourceUtil.getAppI18nProperties("demo", "msg.properties", "en_US");
        assertEquals("Hello", msg.getProperty("hello"));
        assertEquals("Ciao", msg.getProperty("bye"));
        assertEquals("Ciao", FileResourceUtil.getAppI18nResourceLanguage("demo", "en_US").getProperty("bye"));
        assertArrayEquals(new String[] {"en_US"}, FileResourceUtil.getLanguageFromApps("demo"));
        String[] apps = FileResourceUtil.getAllAppsList();
        Arrays.sort(apps);
        // Sorted because the listing order is not part of the check.
        assertArrayEquals(new String[] {"demo", "other"}, apps);
        // The path points at demo's own file, not at the customized copy.
        assertTrue(FileResourceUtil.getAppPubFilePath("demo", "conf.properties")
            .endsWith("demo-1.0/pub/conf.properties"));
    }
}
