/*
 * Drives OssRollingFileAppender through a log4j configuration on the classpath and checks the
 * rolled files. logAndRoll points log.dir at a directory under _APP_LOG_DIR, reconfigures the
 * shared LoggerContext, writes batches large enough to pass the size policy and waits until the
 * rolled logs are zipped. assertZipsHoldOldLogs then expects exactly two zips, each holding one
 * timestamped log that starts with a batch line. OssRollingTimestampTest reuses both helpers.
 */
package com.huawei.bsp.log4j.extend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.junit.jupiter.api.Test;

/**
 * Set log.timestamp=true to run the same job with timestamped file names (see OssRollingTimestampTest).
 */
class OssRollingFileAppenderTest {
    static File[] files(File dir, String suffix) {
        // Matches roll_, 17 digits and the suffix, with the suffix's dot escaped; a null listing
        // for a missing directory becomes an empty array.
        File[] list = dir.listFiles((d, n) -> n.matches("roll_[0-9]{17}\\" + suffix));
        return list == null ? new File[0] : list;
    }

    /** Logs four batches of 1.5 KB, each past the 1 KB policy; returns the module's log dir. */
    static File logAndRoll(String logDirName) throws Exception {
        Path home = Paths.get(System.getenv("_APP_LOG_DIR"), logDirName);
        System.setProperty("log.dir", home.toString());
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        ctx.setConfigLocation(OssRollingFileAppenderTest.class.getResource("/008_bsp/log4j2-rolling.xml").toURI());
        OssLog log = OssLogFactory.getLogger("com.huawei.roll");
        // Each message is batchN, a space and 99 x characters, 106 characters in all, so 15 of
        // them make about 1.5 KB.
        char[] line = new char[99];
        Arrays.fill(line, 'x');
        for (int batch = 0; batch < 4; batch++) {
            for (int i = 0; i < 15; i++) {
                log.info("batch" + batch + " " + new String(line));
            }
            Thread.sleep(300);
        }
        log.info("last line");
        File dir = home.resolve("mod").toFile();
        // Polls up to 100 times 50 ms until no stray timestamped logs remain (none in plain mode,
        // only the current file in ts mode) and at least two zips exist.
        for (int i = 0; i < 100 && (files(dir, ".log").length > (logDirName.equals("ts") ? 1 : 0)
                || files(dir, ".zip").length < 2); i++) {
            Thread.sleep(50);
        }
        return dir;
    }

    static void assertZipsHoldOldLogs(File dir) throws Exception {
        File[] zips = files(dir, ".zip");
        // Exactly two zips must remain after four over-size batches.
        assertEquals(2, zips.length, Arrays.toString(dir.list()));
        for (File zip : zips) {
            try (ZipFile zf = new ZipFile(zip)) {
                ZipEntry entry = zf.entries().nextElement();
                assertTrue(entry.getName().matches("roll_[0-9]{17}\\.log"), entry.getName());
                String text = new String(zf.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
                assertTrue(text.startsWith("batch"), text);
            }
        }
    }

    @Test
    void writesModuleFileRollsOverAndZipsKeepingMax() throws Exception {
        File dir = logAndRoll("plain");
        assertZipsHoldOldLogs(dir);
        // In plain mode every rolled log has been zipped, and the current output stays in
        // roll.log, ending with the last line.
        assertEquals(0, files(dir, ".log").length);
        String current = new String(Files.readAllBytes(new File(dir, "roll.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(current.endsWith("last line\n"), current);
    }
}
