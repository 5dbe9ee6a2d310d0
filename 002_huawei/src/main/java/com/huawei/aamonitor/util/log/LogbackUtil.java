/*
 * Creates log4j2 loggers named after the class that asked for them, found by walking the current
 * thread's stack.
 */
package com.huawei.aamonitor.util.log;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * use log4j2 to write log
 */
public final class LogbackUtil {
    private static final String FQCN = LogbackUtil.class.getName();
    private static final int INDEX = 2;

    private LogbackUtil() {
    }

    public static Logger getInstance() {
        return getInstance(getClassName());
    }

    public static Logger getInstance(final String name) {
        // use log4j2 to log
        return LogManager.getLogger(name);
    }

    public static String getClassName() {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        // index 0:  java.lang.Thread#getStackTrace
        // index 1:  LogbackUtil#getClassName
        // index 2:  LogbackUtil#getInstance
        // index 3:  caller
        for (int i = INDEX; i < trace.length; i++) {
            String logClass = trace[i].getClassName();
            if (!logClass.equals(FQCN)) {
                return logClass;
            }
        }
        return FQCN;
    }
}
