/*
 * Tests deserialization limited to allowed classes with SecureDeserializeUtils, and running
 * external commands with ProcessUtils. The process test needs a POSIX shell and a sleep command.
 */
package com.huawei.baize.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.huawei.baize.base.commands.process.ProcessInfo;
import com.huawei.baize.base.commands.process.ProcessResult;
import com.huawei.baize.base.commands.process.ProcessUtils;
import com.huawei.baize.base.serialize.SecureDeserializeUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

class DeserializeAndProcessJobTest {
    /**
     * Produces Java serialization bytes; closing the object stream flushes them before the array
     * is read.
     */
    private static byte[] serialize(Object object) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
            oos.writeObject(object);
        }
        return out.toByteArray();
    }

    @Test
    void deserializesOnlyAllowedClasses() throws IOException {
        assertEquals("text", SecureDeserializeUtils.deserialize(new ByteArrayInputStream(serialize("text")),
            String.class));
        // String alone does not allow an ArrayList, so null is returned instead of an object.
        assertNull(SecureDeserializeUtils.deserialize(new ByteArrayInputStream(serialize(
            new ArrayList<>(Arrays.asList("a")))), String.class));
        // The patterns allow any java.util class plus String, so both the list and its element
        // pass.
        assertEquals(Arrays.asList("a"), SecureDeserializeUtils.deserialize(new ByteArrayInputStream(serialize(
            new ArrayList<>(Arrays.asList("a")))), "java.util.*", "java.lang.String"));
    }

    @Test
    void runsProcessAndCollectsOutput() throws Exception {
        // Exit code 3 and both streams are checked; the collected output joins lines with newlines
        // and has no trailing newline.
        ProcessInfo<ProcessResult, ProcessResult> info = ProcessUtils.run("sh", "-c", "echo one; echo two; echo err >&2; exit 3");
        assertEquals(3, info.getExitValue());
        assertEquals("one\ntwo", info.getStdout().toString());
        assertEquals("err", info.getStderr().toString());

        long start = System.nanoTime();
        // A 300 ms timeout against a 30 s sleep must throw TimeoutException; the ten-second check
        // shows that run returned without waiting for the sleep to finish.
        assertThrows(TimeoutException.class, () -> ProcessUtils.run(300, TimeUnit.MILLISECONDS, "sleep", "30"));
        assertEquals(true, System.nanoTime() - start < TimeUnit.SECONDS.toNanos(10));
    }
}
