/*
 * Checks that DefaultEnvUtil derives directories, the process name and the locale from environment
 * variables, and that AppVersionUtil switches to container values when CONTAINER_PORT is set. A
 * running JVM cannot change its own environment, so the container and language-only cases start a
 * child JVM with the same class path plus extra variables, run one of this file's main methods,
 * and compare its standard output. The child's stderr is discarded and its exit code must be zero.
 */
package com.huawei.bsp.deploy.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.bsp.deploy.model.IpPortPair;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class DefaultEnvUtilTest {
    @Test
    void gettersComeFromTheEnvironment() throws Exception {
        // Both sides are canonical paths, so the getters must return canonical forms and not the
        // raw variable values.
        assertEquals(new File(System.getenv("APP_ROOT")).getCanonicalPath(), DefaultEnvUtil.getAppRoot());
        assertEquals(new File(System.getenv("_APP_LOG_DIR")).getCanonicalPath(), DefaultEnvUtil.getAppLogDir());
        assertEquals(new File(System.getenv("RUNTIME_CENTER_PATH")).getCanonicalPath(),
            DefaultEnvUtil.getRuntimeCenterRoot());
        // Both sides are canonicalized here, so getOssPubRoot need only name the same directory as
        // OSS_ROOT/etc/pub, in any spelling.
        assertEquals(Paths.get(System.getenv("OSS_ROOT"), "etc", "pub").toFile().getCanonicalPath(),
            new File(DefaultEnvUtil.getOssPubRoot()).getCanonicalPath());
        assertEquals("svc-1-0", DefaultEnvUtil.getProcessName());
        assertEquals("svc-1-0", AppVersionUtil.getProcessName());
        assertEquals(Locale.US, DefaultEnvUtil.getOssLocale());
    }

    /** Runs in a child JVM that has CONTAINER_PORT and HOSTING_SERVER_IP set. */
    public static void main(String[] args) {
        // Prints the local port for an arbitrary process name, the IR address and the ir resource
        // meta, separated by spaces, for containerPortTurnsOnContainerMode to match.
        IpPortPair ir = AppVersionUtil.getInstance().getProcessIRAddress(AppVersionUtil.getProcessName());
        System.out.print(AppVersionUtil.getInstance().getProcessLocalPort("any") + " " + ir.getIp() + ":"
            + ir.getPort() + " " + AppVersionUtil.getInstance().getResourceMeta("ir"));
    }

    @Test
    void containerPortTurnsOnContainerMode() throws Exception {
        // Reuses the running JVM's java binary and class path so the child loads the same classes
        // and test resources.
        ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), DefaultEnvUtilTest.class.getName());
        pb.environment().put("CONTAINER_PORT", "30443");
        pb.environment().put("HOSTING_SERVER_IP", "127.0.0.1");
        pb.redirectError(ProcessBuilder.Redirect.DISCARD);
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor());
        assertTrue(out.endsWith("30443 127.0.0.1:32018 null"), out);
    }

    static class LanguageOnly {
        public static void main(String[] args) {
            System.out.print(DefaultEnvUtil.getOssLang() + " " + DefaultEnvUtil.getOssLocale());
        }
    }

    @Test
    void languageWithoutCountryGivesALanguageOnlyLocale() throws Exception {
        ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), LanguageOnly.class.getName());
        // OSS_LANG holds a language with no country, so both the language and the locale print as
        // en, unlike Locale.US in this JVM.
        pb.environment().put("OSS_LANG", "en");
        pb.redirectError(ProcessBuilder.Redirect.DISCARD);
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor());
        assertEquals("en en", out);
    }
}
