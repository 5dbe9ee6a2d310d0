/*
 * Checks that OssLog forwards each level to log4j with its parameters and that setLevel filters
 * lower levels. capture adds a TRACE logger config with an in-memory WriterAppender to the current
 * LoggerContext, so every message of that logger name lands in a StringWriter as level and
 * message.
 */
package com.huawei.bsp.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.junit.jupiter.api.Test;

class OssLogTest {
    /**
     * The new LoggerConfig is not additive, so output goes only to the writer; updateLoggers makes
     * loggers already obtained for this name use it.
     */
    private static StringWriter capture(String loggerName) {
        StringWriter out = new StringWriter();
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        Configuration cfg = ctx.getConfiguration();
        Appender app = WriterAppender.createAppender(PatternLayout.newBuilder().withPattern("%p %m%n").build(),
                null, out, "mem", false, true);
        app.start();
        LoggerConfig lc = new LoggerConfig(loggerName, Level.TRACE, false);
        lc.addAppender(app, null, null);
        cfg.addLogger(loggerName, lc);
        ctx.updateLoggers();
        return out;
    }

    @Test
    void logsEachLevelAndSetLevelFilters() {
        StringWriter out = capture(OssLogTest.class.getName());
        OssLog log = OssLogFactory.getLogger(OssLogTest.class);
        log.trace("t {}", 1);
        log.debug("d {} {}", 1, 2);
        log.info("i");
        log.warn("w {}", "x");
        // The stack trace follows the ERROR e line, so the exception text and the fatal line are
        // checked separately.
        log.error("e", new IllegalStateException("boom"));
        log.fatal("f {}", 3);
        log.methodEntry("a", 1);
        String text = out.toString();
        assertTrue(text.contains("TRACE t 1\nDEBUG d 1 2\nINFO i\nWARN w x\nERROR e\n"), text);
        assertTrue(text.contains("IllegalStateException: boom"), text);
        // fatal is written at ERROR level, and methodEntry logs at DEBUG as entry: followed by
        // each argument and a comma and space.
        assertTrue(text.contains("ERROR f 3\nDEBUG entry:a, 1, \n"), text);

        log.setLevel("WARN");
        assertEquals("WARN", log.getLevelString());
        // Clearing the buffer keeps only output made after setLevel.
        out.getBuffer().setLength(0);
        log.info("hidden");
        log.debug("hidden");
        log.warn("shown");
        assertEquals("WARN shown\n", out.toString());
        assertFalse(log.isInfoEnabled());
    }

    @Test
    void loggerByNameIsTheNamedLogger() {
        StringWriter out = capture("access");
        // getLog by name returns the logger of exactly that name, so the capture on access
        // receives the line.
        OssLogFactory.getLog("access").info("hello");
        assertEquals("INFO hello\n", out.toString());
    }
}
