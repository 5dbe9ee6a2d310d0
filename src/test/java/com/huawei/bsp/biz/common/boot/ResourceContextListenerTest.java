/*
 * Writes English and Chinese message files for a versioned app folder and runs the listener with
 * resource-apps naming the app without its version. The files are deleted before any lookup, so
 * the checks read only what the listener had already loaded. The English file has two keys and the
 * Chinese file has only greet.
 */
package com.huawei.bsp.biz.common.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.cloudsop.sys.util.i18n.MessageUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

import javax.servlet.ServletContextEvent;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.Test;

/**
 * ResourceContextListener loads the i18n files of the apps its context-param names, in every language they
 * have; MessageUtil answers from them, formats arguments, and gives back the key of a missing message.
 */
class ResourceContextListenerTest {
    @Test
    void loadsAppResourcesAndLooksUpMessages() throws Exception {
        Path i18n = Paths.get(DefaultEnvUtil.getOssPubRoot(), "i18napp-1.0/pub/i18n");
        write(i18n.resolve("en_US/messages.properties"), "plain=Plain text\ngreet=Hello {0}, {1} items\n");
        // The Chinese text is written as unicode escapes, which properties loading turns back into
        // characters.
        write(i18n.resolve("zh_CN/messages.properties"), "greet=\\u4f60\\u597d {0}\n");
        ServletContextHandler handler = new ServletContextHandler();
        handler.setInitParameter("resource-apps", "i18napp");

        try {
            new ResourceContextListener().contextInitialized(new ServletContextEvent(handler.getServletContext()));
        } finally {
            // Deletes the whole i18napp-1.0 folder, two levels above i18n, even if loading throws.
            FileUtils.deleteDirectory(i18n.getParent().getParent().toFile());
        }

        assertEquals("Plain text", MessageUtil.getMessage("plain"));
        assertEquals("Hello Ann, 3 items", MessageUtil.getMessage("greet", new Object[] {"Ann", 3}, Locale.US));
        assertEquals("\u4f60\u597d Ann", MessageUtil.getMessage("greet", new Object[] {"Ann"}, Locale.CHINA));
        // plain exists only in English, and the Chinese lookup returns the key itself instead of
        // falling back to English.
        assertEquals("plain", MessageUtil.getMessage("plain", Locale.CHINA));
        assertEquals("no.such.key", MessageUtil.getMessage("no.such.key"));
    }

    private static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        // Writes ISO_8859_1 bytes, the encoding properties files expect.
        Files.write(file, text.getBytes(StandardCharsets.ISO_8859_1));
    }
}
