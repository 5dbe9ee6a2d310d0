/*
 * Works in a real directory under target. It builds files, zips them and unzips them with and
 * without limits, then round-trips data through gzip, checks bounded reads and checks a path
 * safety rule. Tests delete their folder before starting, so a rerun starts from an empty tree.
 */
package com.huawei.baize.base;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.baize.base.io.BoundedInputStream;
import com.huawei.baize.base.io.BoundedInputStreamReaderUtils;
import com.huawei.baize.base.io.FileTypeUtils;
import com.huawei.baize.base.io.FileUtils;
import com.huawei.baize.base.io.GZipUtils;
import com.huawei.baize.base.io.SecurePathUtils;
import com.huawei.baize.base.io.UnzipOption;
import com.huawei.baize.base.io.ZipUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class FilesAndArchivesJobTest {
    /**
     * The shared root for every test in the class; each test clears the root or works in its own
     * subfolder.
     */
    private final Path work = Paths.get("target", "test-004-files").toAbsolutePath();

    @Test
    void zipRoundTripWithLimitsGzipAndTypeCheck() throws IOException {
        FileUtils.deleteRecursive(work);
        Path src = FileUtils.createDir(work.resolve("src"));
        Files.write(src.resolve("a.txt"), "hello".getBytes(StandardCharsets.UTF_8));
        // The nested path sub/b.txt has no parent directory yet; the write goes to the path that
        // createFile returns.
        Files.write(FileUtils.createFile(src.resolve("sub/b.txt")), "world".getBytes(StandardCharsets.UTF_8));
        // The two files hold 5 bytes each, so the total is at least 10.
        assertTrue(FileUtils.calcFileSize(src) >= 10);

        Path zip = work.resolve("src.zip");
        ZipUtils.zip(src, zip, false);
        // The archive passes the .zip check and a plain text file fails it.
        assertTrue(FileTypeUtils.checkType(zip, ".zip"));
        assertFalse(FileTypeUtils.checkType(src.resolve("a.txt"), ".zip"));

        Path out = work.resolve("out");
        ZipUtils.unzip(zip, out, false);
        // Files.walk holds directory handles open, so the stream is closed by try-with-resources.
        try (java.util.stream.Stream<Path> files = Files.walk(out)) {
            assertEquals("world", new String(Files.readAllBytes(files.filter(p -> p.endsWith("b.txt"))
                .findFirst().orElseThrow(AssertionError::new)), StandardCharsets.UTF_8));
        }

        // The archive holds two files, so a limit of one entry makes unzip throw.
        UnzipOption oneEntry = UnzipOption.builder().maxCount(1).build();
        assertThrows(IOException.class, () -> ZipUtils.unzip(zip, work.resolve("out2"), false, oneEntry));
        // A 3-byte cap is below the 5 bytes of either file, so unzip throws.
        UnzipOption tiny = UnzipOption.builder().maxSize(3).build();
        assertThrows(IOException.class, () -> ZipUtils.unzip(zip, work.resolve("out3"), false, tiny));

        byte[] data = "compress me compress me".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(data, GZipUtils.uncompress(GZipUtils.compress(data)));
    }

    @Test
    void boundedReadStopsAtLimitButTakesExactSize() throws IOException {
        // Only 10 of the 20 bytes are allowed, so the first read stops at 10, and a further read
        // past the limit throws instead of returning -1.
        try (BoundedInputStream in = new BoundedInputStream(new ByteArrayInputStream(new byte[20]), 10)) {
            assertEquals(10, in.read(new byte[100]));
            assertThrows(IOException.class, () -> in.read(new byte[100]));
        }
        // A string of exactly the 5-byte limit is read in full.
        assertEquals("abcde", BoundedInputStreamReaderUtils.readString(
            new ByteArrayInputStream("abcde".getBytes(StandardCharsets.UTF_8)), 5));
    }

    @Test
    void addFileToZipKeepsArchiveWhenAddedFileIsMissing() throws IOException {
        Path base = work.resolve("add");
        FileUtils.deleteRecursive(base);
        Path src = FileUtils.createDir(base.resolve("src"));
        Files.write(src.resolve("a.txt"), "a".getBytes(StandardCharsets.UTF_8));
        Path zip = base.resolve("arc.zip");
        ZipUtils.zipFiles(src.toString(), zip.toString(), false);
        // Adding a file that does not exist returns false, and the existing archive must still be
        // on disk.
        assertFalse(ZipUtils.addFileToZipFile(base.resolve("missing.txt").toString(), zip.toString()));
        assertTrue(Files.exists(zip));
    }

    @Test
    void secureDirRefusesWorldWritableTemp() {
        // The system temp directory is expected to fail the check and /usr to pass, so this relies
        // on a typical Unix layout.
        assertFalse(SecurePathUtils.isInSecureDir(System.getProperty("java.io.tmpdir")));
        assertTrue(SecurePathUtils.isInSecureDir("/usr"));
    }
}
