/*
 * Checks that the watchdog singleton takes its settings from the framework properties file under
 * RUNTIME_CENTER_PATH and that its private low-memory test answers as expected. Private fields and
 * the method are reached through reflection.
 */
package com.huawei.bsp.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class WatchdogTest {
    /**
     * Reads a private field declared directly on the target's runtime class; getDeclaredField does
     * not find inherited fields.
     */
    private static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    @Test
    void readsFrameworkPropertiesAndDecidesOnLowMemory() throws Exception {
        Path cfg = Paths.get(System.getenv("RUNTIME_CENTER_PATH"), "etc", "framework", "framework.properties");
        Files.createDirectories(cfg.getParent());
        Files.write(cfg, ("watchdog.deadlock.detect.enable=false\nwatchdog.check.interval=90000\n"
            + "watchdog.memlimit.detect.heap.minval=20\n").getBytes(StandardCharsets.UTF_8));
        Watchdog dog = Watchdog.getInstance();
        assertEquals(false, field(dog, "deadLockEnable"));
        // The file does not mention the memory-limit switch, yet it is expected to be on.
        assertEquals(true, field(dog, "memLimitEnb"));
        // The file sets 90000, but the expected poll time is the class default, while the heap
        // minimum of 20 is taken as written.
        assertEquals(Watchdog.DEF_CHECK_INTERVAL, field(dog, "pollTime"));
        assertEquals(20L, field(dog, "memHeapLimitVal"));

        Method low = Watchdog.class.getDeclaredMethod("isMemLowLimit", long.class, long.class);
        low.setAccessible(true);
        assertTrue((Boolean) low.invoke(dog, Long.MAX_VALUE, 0L));
        // 20L << 20 is 20971520 and 2L << 20 is 2097152; unlike the extreme pair above, this pair
        // is expected not to count as low.
        assertFalse((Boolean) low.invoke(dog, 20L << 20, 2L << 20));
    }
}
