/*
 * Sleeps for a time in any TimeUnit without making callers handle InterruptedException.
 */
package com.huawei.raft.utils;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SleepUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(SleepUtils.class);

    private SleepUtils() {
    }

    public static void sleep(long sleepTime, TimeUnit timeUnit) {
        try {
            timeUnit.sleep(sleepTime);
        } catch (InterruptedException e) {
            LOGGER.warn("sleep interrupted");
        }
    }
}
