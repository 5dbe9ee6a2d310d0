/*
 * Loads memory-threshold settings from a properties file under _APP_TMP_DIR into the MemDetectTool
 * singleton, then runs its private check directly and records each state it reports to a
 * registered listener. While the state is unchanged the listener hears nothing, and once the last
 * state is forced to EXCEEDED it gets one UNEXCEEDED notice.
 */
package com.huawei.bsp.util.memdetect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MemDetectToolTest {
    private static Field field(String name) throws Exception {
        Field f = MemDetectTool.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @Test
    void readsSettingsAndTellsListenersWhenMemoryIsBackToNormal() throws Exception {
        Path cfg = Paths.get(System.getenv("_APP_TMP_DIR"), "mem.properties");
        Files.createDirectories(cfg.getParent());
        Files.write(cfg, "mem.threshold.percent=70\nmem.check.interval=0\n".getBytes(StandardCharsets.UTF_8));
        MemDetectTool tool = MemDetectTool.getInstance();
        tool.initCfgParamsFromFile(cfg.toString());
        assertEquals(70, field("thresholdPercent").get(tool));
        // An interval of 0 in the file leaves the default interval in place.
        assertEquals(MemDetectTool.DEFAULT_CHECK_INTERVAL, field("poolInterval").get(tool));

        List<MemThresholdState> seen = new ArrayList<>();
        tool.registMemThresholdLis(seen::add);
        Method check = MemDetectTool.class.getDeclaredMethod("checkMemOverThrshld");
        check.setAccessible(true);
        check.invoke(tool);
        // The first check finds no change of state, so nothing is reported.
        assertEquals(List.of(), seen);
        // Forcing the remembered state to exceeded lets the next check see a change, which the
        // listener receives as UNEXCEEDED.
        field("memLastState").set(tool, MemThresholdState.MEM_THRESHOLD_EXCEEDED);
        check.invoke(tool);
        assertEquals(List.of(MemThresholdState.MEM_THRESHOLD_UNEXCEEDED), seen);
        assertFalse(tool.isMemExcThreshold());
    }
}
