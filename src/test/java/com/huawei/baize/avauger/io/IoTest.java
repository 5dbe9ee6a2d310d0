/*
 * Checks ByteStreams copying and limiting on a 20000-byte array, and the file helpers for
 * extracting extensions and creating parent directories.
 */
package com.huawei.baize.avauger.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IoTest {
    @Test
    void copyAndLimitStreams() throws Exception {
        byte[] data = new byte[20000];
        for (int i = 0; i < data.length; i++) {
            // The cast wraps every 256 values, so the data is not one repeated byte.
            data[i] = (byte) i;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(data.length, ByteStreams.copy(new ByteArrayInputStream(data), out));
        assertArrayEquals(data, out.toByteArray());

        // The limited stream reports its limit of 10000 as available, not the 20000 bytes behind
        // it, and reads -1 once the limit is reached.
        InputStream limited = ByteStreams.limit(new ByteArrayInputStream(data), 10000);
        assertEquals(10000, limited.available());
        out.reset();
        assertEquals(10000, ByteStreams.copy(limited, out));
        assertEquals(-1, limited.read());
        assertEquals(0, limited.available());
    }

    @Test
    void fileExtensionAndParentDirs(@TempDir Path dir) throws Exception {
        // Only the text after the last dot in the file name counts, so "backup.tar.gz" gives "gz".
        assertEquals("gz", Files.getFileExtension("backup.tar.gz"));
        // Dots in directory names are ignored, and a name with no dot gives "".
        assertEquals("txt", Files.getFileExtension("/data/v1.2/notes.txt"));
        assertEquals("", Files.getFileExtension("/data/v1.2/README"));

        File file = dir.resolve("a/b/c.txt").toFile();
        // Creates the missing a and b directories above c.txt.
        Files.createParentDirs(file);
        assertTrue(file.getParentFile().isDirectory());
        // A relative file with no parent directory returns without error.
        Files.createParentDirs(new File("relative.txt"));
    }
}
