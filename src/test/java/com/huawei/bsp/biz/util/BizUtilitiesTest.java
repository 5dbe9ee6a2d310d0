/*
 * Exercises several biz utilities on their own: the REST retry helper, the two JSON marshallers,
 * random hex codes, the null-aware emptiness check, pub and i18n file lookup with customisation
 * overlays, and app-version loading from an appversion file. The tests that write under the shared
 * pub root delete what they wrote afterwards. The app-version test sets the APP_CONF_FILE system
 * property, which stays set for later tests in the same JVM.
 */
package com.huawei.bsp.biz.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.huawei.bsp.biz.adapter.vm.appversion.AppVersionImpl;
import com.huawei.bsp.biz.api.AppVersionFactory;
import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.util.restclient.RestfulResponse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The biz utilities.
 */
class BizUtilitiesTest {
    @Test
    void retryRestWhenFailTriesThreeTimes() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        RestfulResponse ok = new RestfulResponse();
        ok.setStatus(201);
        // Two 503 failures and then success: the lambda returns the same ok object on its third
        // call, and assertSame shows the helper hands it back unchanged.
        assertSame(ok, RetryUtil.retryRestWhenFail(() -> {
            if (calls.incrementAndGet() < 3) {
                throw new ServiceException("down", 503);
            }
            return ok;
        }));
        assertEquals(3, calls.get());

        calls.set(0);
        // Every attempt fails here, and the count of 3 shows the helper gives up after three
        // attempts and rethrows a ServiceException.
        assertThrows(ServiceException.class, () -> RetryUtil.retryRestWhenFail(() -> {
            calls.incrementAndGet();
            throw new ServiceException("down", 503);
        }));
        assertEquals(3, calls.get());
    }

    @Test
    void jsonUtilIgnoresUnknownFieldsAndKeepsFastjsonText() throws Exception {
        // The unknown field other is ignored rather than failing, and marshal writes back only the
        // public name field.
        Named named = JsonUtil.unMarshal("{\"name\":\"a\",\"other\":1}", Named.class);
        assertEquals("a", named.name);
        assertEquals("{\"name\":\"a\"}", JsonUtil.marshal(named));
        JSONObject fast = new JSONObject();
        fast.put("k", "v");
        // The client SDK JsonUtil must write a fastjson JSONObject as its plain key/value text.
        assertEquals("{\"k\":\"v\"}", com.huawei.bsp.roa.util.clientsdk.JsonUtil.marshal(fast));
    }

    @Test
    void secureRandGenGivesHex() {
        // 48 lowercase hex characters by default; genCode(4) gives 8 characters, two per requested
        // unit.
        assertTrue(SecureRandGen.genCode().matches("[0-9a-f]{48}"));
        assertEquals(8, SecureRandGen.genCode(4).length());
    }

    @Test
    void collectionOfNullsIsEmpty() {
        // A list holding only nulls counts as empty, just like null itself, while a single
        // non-null element makes it non-empty.
        assertTrue(CollectionUtil.isEmpty(Arrays.asList(null, null)));
        assertTrue(CollectionUtil.isEmpty(null));
        assertFalse(CollectionUtil.isEmpty(Arrays.asList(null, "x")));
    }

    @Test
    void pubAndI18nFilesWithCustomisation() throws Exception {
        Path pub = Paths.get(DefaultEnvUtil.getOssPubRoot());
        // Folder names carry an app name and a version, and the lookups below use only the app
        // name bizapp.
        Path conf = write(pub.resolve("bizapp-1.0/pub/conf.json"), "{}");
        write(pub.resolve("bizapp-1.0/pub/i18n/en_US/base.properties"), "greeting=hello\ntitle=base\n");
        // A customised file for bizapp placed in another app's customized_pub tree: its title
        // overrides base.properties, while greeting still comes from the base file.
        write(pub.resolve("bizcustom-2.0/pub/customized_pub/bizapp/pub/i18n/en_US/custom.properties"),
            "title=custom\n");
        try {
            // Both sides are canonical paths, so the comparison does not depend on how the pub
            // root was written.
            assertEquals(conf.toFile().getCanonicalPath(), FileResourceUtil.getAppPubFilePath("bizapp", "conf.json"));
            assertArrayEquals(new String[] {"en_US"}, FileResourceUtil.getLanguageFromApps("bizapp"));
            Properties props = FileResourceUtil.getAppI18nResourceLanguage("bizapp", "en_US");
            assertEquals("hello", props.getProperty("greeting"));
            assertEquals("custom", props.getProperty("title"));
        } finally {
            // the pub root is shared with 008's tests
            FileUtils.deleteDirectory(pub.resolve("bizapp-1.0").toFile());
            FileUtils.deleteDirectory(pub.resolve("bizcustom-2.0").toFile());
        }
    }

    @Test
    void appVersionFromTheServiceRegistry(@TempDir File dir) throws Exception {
        Path file = write(dir.toPath().resolve("appversion.json"),
            "{\"databases\":{\"appdb\":[{\"dbName\":\"appdb\",\"type\":\"postgresql\",\"serverName\":\"127.0.0.1\","
                + "\"port\":5432,\"user\":\"app\",\"passwd\":\"\"}]}}");
        // Points AppVersionFactory at the temporary file, whose postgresql type is what getDbType
        // must return.
        System.setProperty("APP_CONF_FILE", file.toString());

        assertTrue(AppVersionFactory.getAppVersion() instanceof AppVersionImpl);
        assertEquals("postgresql", AppVersionFactory.getAppVersion().getDbType());
    }

    private static Path write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }

    public static class Named {
        public String name;
    }
}
