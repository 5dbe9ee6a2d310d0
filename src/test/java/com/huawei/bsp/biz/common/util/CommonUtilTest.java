package com.huawei.bsp.biz.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.bsp.biz.common.model.PaginationData;
import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.bsp.remoteservice.exception.ServiceException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/**
 * The web and utility classes of 012.
 */
class CommonUtilTest {
    @Test
    void cookieQuotesAndFlags() {
        assertEquals("bspsession=abc;Path=/;Secure;HttpOnly",
            CookieUtil.getCookieStr("bspsession", "abc", "/", true, true, null, null));
        assertEquals("s=\"a b;\\\"c\\n\";Comment=x;Domain=example.org",
            CookieUtil.getCookieStr("s", "a b;\"c\n", null, false, false, "x", "Example.ORG"));
        assertEquals("v", Tokenizer.quoteIfNeeded("v", ";"));
        assertEquals("\"\\u0001;\"", Tokenizer.quoteIfNeeded("\u0001;", ";"));
        assertThrows(IllegalArgumentException.class, () -> CookieUtil.getCookieStr("", "v", null, true, true, null,
            null));
    }

    @Test
    void paramChecks() throws Exception {
        assertTrue(ParamChecker.checkNotNull(new PaginationData<>(1, 1, 1, 1, List.of())));
        assertFalse(ParamChecker.checkNotNull(new PaginationData<String>(5)));
        ParamChecker.checkIsBool("TRUE");
        assertEquals(406, assertThrows(ServiceException.class, () -> ParamChecker.checkIsBool("yes")).getHttpCode());
        assertTrue(ParamChecker.checkInvisible("a\tb"));
        assertFalse(ParamChecker.checkInvisible("a b"));
        assertEquals("ab", ParamChecker.escapeLinefeed("a\r\nb"));
        assertEquals("a b", ParamChecker.trimSpace("  a b "));
    }

    @Test
    void pages() {
        List<Integer> all = Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12);
        PaginationData<Integer> second = PageUtil.page(all, 5, 2);
        assertEquals(Arrays.asList(6, 7, 8, 9, 10), second.getData());
        assertEquals(3, second.getTotalPageNo());
        assertEquals(Arrays.asList(11, 12), PageUtil.page(all, 5, 9).getData());
        assertEquals(0, PageUtil.page(List.of(), 5, 1).getTotalNum());
        assertTrue(PageUtil.checkParam(5, 1));
        assertFalse(PageUtil.checkParam(101, 1));
    }

    @Test
    void likeEscapingFollowsTheDatabaseType() throws Exception {
        Path appVersion = Paths.get("target/test-approot-012/appversion.json");
        Files.createDirectories(appVersion.getParent());
        Files.writeString(appVersion, "{\"databases\":{\"appdb\":[{\"dbName\":\"appdb\",\"type\":\"mysql\","
            + "\"serverName\":\"127.0.0.1\",\"port\":3306,\"user\":\"app\",\"passwd\":\"00\"}]}}");
        System.setProperty("APP_CONF_FILE", appVersion.toAbsolutePath().toString());
        assertEquals("100\\%\\_a\\\\b'", SqlUtil.convertStringMatchDbForLike("100%_a\\b'"));
        assertEquals("", SqlUtil.convertStringMatchDbForLike(""));
    }

    @Test
    void appI18nResources() throws Exception {
        Path props = Paths.get(DefaultEnvUtil.getOssPubRoot(), DefaultEnvUtil.getAppName(), "pub/i18n",
            DefaultEnvUtil.getOssLang(), "app.properties");
        Files.createDirectories(props.getParent());
        Files.writeString(props, "app.title=Demo app\n");
        try {
            assertEquals("Demo app", I18nUtil.getInstance().get("app.title"));
            assertEquals("!app.none!", I18nUtil.getInstance().get("app.none"));
        } finally {
            FileUtils.deleteDirectory(Paths.get(DefaultEnvUtil.getOssPubRoot(), DefaultEnvUtil.getAppName()).toFile());
        }
    }
}
