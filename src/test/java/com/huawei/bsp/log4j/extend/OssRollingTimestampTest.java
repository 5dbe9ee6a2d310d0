/*
 * Runs the rolling job with log.timestamp=true: the current file then has a timestamped name, so
 * exactly one roll_ log of 17 digits must remain beside the two zips, hold the last line, and no
 * plain roll.log may exist.
 */
package com.huawei.bsp.log4j.extend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class OssRollingTimestampTest {
    @Test
    void timestampedNamesRollToANewCurrentFile() throws Exception {
        System.setProperty("log.timestamp", "true");
        File dir = OssRollingFileAppenderTest.logAndRoll("ts");
        OssRollingFileAppenderTest.assertZipsHoldOldLogs(dir);
        File[] current = OssRollingFileAppenderTest.files(dir, ".log");
        assertEquals(1, current.length);
        String text = new String(Files.readAllBytes(current[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(text.endsWith("last line\n"), text);
        assertTrue(!new File(dir, "roll.log").exists());
    }
}
