/*
 * Calls DefaultCmdExecutor.executeShell directly to check three behaviours. A third argument
 * containing an injection character is refused. A large output comes back whole. A command past
 * its timeout is ended, and the test confirms its child process actually goes away.
 */
package com.huawei.aamonitor.util.cmd.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.aamonitor.util.cmd.model.CmdResult;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * DefaultCmdExecutor refuses a command with an injection character and returns a command's whole output.
 */
class DefaultCmdExecutorTest {
    @Test
    void refusesInjectionAndReturnsTheWholeOutput() {
        CmdResult refused = DefaultCmdExecutor.instance()
            .executeShell(List.of("bash", "-c"), List.of(), "echo a; touch /tmp/injected", 5000, null);
        assertEquals("-1", refused.getRetCode());
        assertEquals("Command inject.", refused.getMessage());

        // seq 1 20000 prints 20000 lines, well over a small pipe buffer, so the test shows nothing
        // is cut off.
        CmdResult result = DefaultCmdExecutor.instance().executeShell(List.of("seq", "1"), List.of(), "20000", 10000,
            null);
        assertEquals("0", result.getRetCode());
        // split drops the trailing empty string, so 20000 newline-ended lines count as 20000.
        assertEquals(20000, result.getMessage().split("\n").length);
        assertTrue(result.getMessage().startsWith("1\n2\n"));
    }

    @Test
    void aCommandPastItsTimeoutIsEnded() throws Exception {
        // sleep 30 with a 1000 ms timeout comes back with return code "10001".
        CmdResult result = DefaultCmdExecutor.instance().executeShell(List.of("sleep"), List.of(), "30", 1000, null);
        assertEquals("10001", result.getRetCode());
        // Polls for up to 50 × 100 ms = 5 s, because the child may take a moment to vanish after
        // the timeout.
        for (int i = 0; i < 50 && sleeping(); i++) {
            Thread.sleep(100);
        }
        assertFalse(sleeping());
    }

    private static boolean sleeping() {
        // Checks this JVM's descendants for a command path ending in /sleep. A process whose
        // command is unavailable counts as "".
        return ProcessHandle.current().descendants().anyMatch(p -> p.info().command().orElse("").endsWith("/sleep"));
    }
}
