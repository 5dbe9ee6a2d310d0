/*
 * Checks how Config4Log4j chooses the log4j configuration and how ConfigWatchdog reloads it. With
 * no etc/log4j/log4j2.xml under APP_ROOT, logging goes to app.log in the given directory from a
 * classpath default; once that file exists it is used, and a later edit is applied by a started
 * watchdog. A trace_config.properties in _APP_SHARE_DIR turns on debug when a watchdog is
 * constructed, unless its period is not a number. Each test deletes the files it writes in
 * finally, because they sit on the shared test classpath or share directory.
 */
package com.huawei.bsp.log;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class Config4Log4jTest {
    private static final Path APP_CONF = Paths.get(System.getenv("APP_ROOT"), "etc", "log4j", "log4j2.xml");

    private static final Path TRACE_CONF = Paths.get(System.getenv("_APP_SHARE_DIR"), "trace_config.properties");

    /**
     * One File appender writes level and message to the named file under ${sys:log.dir}, which
     * must be the directory given to conf4Log4j for the assertions to find it; additivity false
     * keeps these lines out of other appenders.
     */
    private static String fileConfig(String file) {
        return "<Configuration><Appenders><File name=\"f\" fileName=\"${sys:log.dir}/" + file + "\">"
            + "<PatternLayout pattern=\"%p %m%n\"/></File></Appenders><Loggers>"
            + "<Logger name=\"com.huawei\" level=\"info\" additivity=\"false\"><AppenderRef ref=\"f\"/></Logger>"
            + "</Loggers></Configuration>";
    }

    private static String read(Path file) throws IOException {
        // A missing file reads as empty, so polling can start before the appender has created it.
        return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
    }

    @Test
    void classpathDefaultThenAppFileThenReloadOnChange() throws Exception {
        Path logDir = Paths.get(System.getenv("_APP_LOG_DIR"), "c4l");
        Files.deleteIfExists(APP_CONF);
        Config4Log4j.getInstance().conf4Log4j(logDir.toFile());
        OssLog log = OssLogFactory.getLogger("com.huawei.demo.Service");
        log.info("from default");
        // The default layout differs from fileConfig: the level is padded to five characters and
        // the thread and short logger name are shown.
        assertTrue(read(logDir.resolve("app.log")).contains("INFO  [main] Service - from default"));

        Files.createDirectories(APP_CONF.getParent());
        Files.write(APP_CONF, fileConfig("one.log").getBytes(StandardCharsets.UTF_8));
        try {
            appFileThenReload(log, logDir);
        } finally {
            // APP_ROOT is target/test-classes (see pom.xml): leave no etc/log4j/log4j2.xml on the test classpath
            Files.delete(APP_CONF);
        }
    }

    private static void appFileThenReload(OssLog log, Path logDir) throws Exception {
        // Constructing the watchdog already applies the new file, so first lands in one.log before
        // the watchdog thread is started.
        ConfigWatchdog dog = new ConfigWatchdog(null);
        log.info("first");
        assertTrue(read(logDir.resolve("one.log")).contains("INFO first"));

        Files.write(APP_CONF, fileConfig("two.log").getBytes(StandardCharsets.UTF_8));
        // The rewrite is stamped ten seconds ahead so it is newer than the first write even where
        // file times are coarse.
        APP_CONF.toFile().setLastModified(System.currentTimeMillis() + 10000);
        // With a 50 ms delay the loop logs second until it appears in two.log, giving up after 100
        // rounds of 50 ms, about five seconds.
        dog.setDelay(50);
        dog.start();
        for (int i = 0; i < 100 && !read(logDir.resolve("two.log")).contains("second"); i++) {
            Thread.sleep(50);
            log.info("second");
        }
        assertTrue(read(logDir.resolve("two.log")).contains("INFO second"));
    }

    @Test
    void traceConfigSetsLevelOfHuaweiLoggers() throws Exception {
        Files.createDirectories(TRACE_CONF.getParent());
        Files.write(TRACE_CONF, "trace_level=debug\nperiod=10\n".getBytes(StandardCharsets.UTF_8));
        File trace = TRACE_CONF.toFile();
        trace.setLastModified(System.currentTimeMillis() - 60000);
        try {
            OssLog log = OssLogFactory.getLogger("com.huawei.demo.Traced");
            Config4Log4j.getInstance().conf4Log4j(Paths.get(System.getenv("_APP_LOG_DIR"), "c4l").toFile());
            // conf4Log4j alone leaves debug off; only constructing a ConfigWatchdog reads the
            // trace file and switches debug on.
            assertFalse(log.isDebugEnabled());
            new ConfigWatchdog(null);
            assertTrue(log.isDebugEnabled());
        } finally {
            Files.delete(TRACE_CONF);
        }
    }

    @Test
    void traceConfigWithAPeriodThatIsNoNumberIsIgnored() throws Exception {
        Files.createDirectories(TRACE_CONF.getParent());
        Files.write(TRACE_CONF, "trace_level=debug\nperiod=ten\n".getBytes(StandardCharsets.UTF_8));
        TRACE_CONF.toFile().setLastModified(System.currentTimeMillis() - 60000);
        try {
            OssLog log = OssLogFactory.getLogger("com.huawei.demo.Traced");
            Config4Log4j.getInstance().conf4Log4j(Paths.get(System.getenv("_APP_LOG_DIR"), "c4l").toFile());
            new ConfigWatchdog(null);
            // period=ten is not a number, so the trace level is not applied and debug stays off.
            assertFalse(log.isDebugEnabled());
        } finally {
            Files.delete(TRACE_CONF);
        }
    }
}
