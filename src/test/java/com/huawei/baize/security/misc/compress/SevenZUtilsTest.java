/*
 * Runs SevenZUtils compress, checkZipFile and decompress against the configuration
 * 006_misc/sec_compressConfig.xml, mostly under its policy named small. One test round-trips a
 * two-level directory tree. The other tests expect CompressValidatorException for an oversize
 * entry, a .sh entry, a target outside the temporary folder, an unknown policy name, and an entry
 * name containing an asterisk. They also check that a refused decompression leaves no new file
 * behind and keeps an existing one.
 */
package com.huawei.baize.security.misc.compress;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SevenZUtilsTest {
    private static final String CFG = "006_misc/sec_compressConfig.xml";

    @TempDir
    Path tmp;

    @Test
    void compressAndDecompressWithinLimits() throws Exception {
        // resolveSibling puts a.txt in src while b.log goes into src/sub, so the archive holds
        // files at two depths.
        Path src = Files.createDirectories(tmp.resolve("src/sub"));
        Files.writeString(src.resolveSibling("a.txt"), "hello");
        Files.writeString(src.resolve("b.log"), "x".repeat(300));
        String zip = tmp.resolve("out.7z").toString();
        // compress returns the archive path it was given.
        assertEquals(zip, SevenZUtils.compress(tmp.resolve("src").toString(), zip, CFG, "small", false));

        String target = tmp.resolve("unpacked").toString();
        SevenZUtils.checkZipFile(zip, target, CFG, "small");
        // Two entries come back, a.txt and b.log, and the top-level src folder is kept under the
        // target.
        List<Path> files = SevenZUtils.decompress(zip, target, CFG, "small");
        assertEquals(2, files.size());
        assertEquals("hello", Files.readString(tmp.resolve("unpacked/src/a.txt")));
        assertEquals(300, Files.size(tmp.resolve("unpacked/src/sub/b.log")));
    }

    @Test
    void limitsAreEnforced() throws Exception {
        // Compressing this 101-character file under small succeeds; only decompression refuses it.
        Files.writeString(tmp.resolve("big.txt"), "x".repeat(101));
        Files.writeString(tmp.resolve("run.sh"), "echo");
        String big = SevenZUtils.compress(List.of(tmp + "/big.txt"), tmp + "/big.7z", CFG, "small", false);
        String sh = SevenZUtils.compress(tmp + "/run.sh", tmp + "/sh.7z", CFG, "small", false);

        assertThrows(CompressValidatorException.class, () -> SevenZUtils.decompress(big, tmp + "/t1", CFG, "small"));
        // After the refusal, nothing extracted before it may remain.
        assertFalse(Files.exists(tmp.resolve("t1/big.txt")), "rolled back");
        // The .sh entry is already refused by the check step, before any extraction.
        assertThrows(CompressValidatorException.class, () -> SevenZUtils.checkZipFile(sh, tmp + "/t2", CFG, "small"));
        // A relative target that is not inside the temporary directory is refused.
        assertThrows(CompressValidatorException.class,
            () -> SevenZUtils.decompress(sh, "target/outside-temp-folder", CFG, "small"));
        assertThrows(CompressValidatorException.class, () -> SevenZUtils.decompress(sh, tmp + "/t3", CFG, "none"));
    }

    @Test
    void refusedEntryKeepsExistingFile() throws Exception {
        Path src = Files.createDirectories(tmp.resolve("src"));
        // The asterisk in the name makes extraction fail; the file already at that path must still
        // read "mine" afterwards.
        Files.writeString(src.resolve("keep*.txt"), "new");
        String zip = SevenZUtils.compress(src.toString(), tmp + "/in.7z", CFG, "small", false);
        Path kept = Files.createDirectories(tmp.resolve("unpacked/src")).resolve("keep*.txt");
        Files.writeString(kept, "mine");
        assertThrows(CompressValidatorException.class, () -> SevenZUtils.decompress(zip, tmp + "/unpacked", CFG, "small"));
        assertEquals("mine", Files.readString(kept));
    }
}
