package com.huawei.baize.security.misc.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileSecUtilsTest {
    @Test
    void safePaths(@TempDir Path dir) {
        assertTrue(FileSecUtils.checkPath("/opt/app/conf/a.pem"));
        assertEquals(dir.resolve("a.txt").toFile(), FileSecUtils.getFile(dir + "/a.txt"));
        assertFalse(FileSecUtils.checkPath("/opt/app/../etc/passwd"));
        assertFalse(FileSecUtils.checkPath("/opt/app/\u3002\u3002/etc"));
        assertFalse(FileSecUtils.checkPath("/opt/app/\uff0e\uff0e/etc"));
        assertFalse(FileSecUtils.checkPath("a.txt\u0000.pem"));
        assertTrue(FileSecUtils.checkPath(dir + "/x/y", dir.toString()));
        assertFalse(FileSecUtils.checkPath("/etc/passwd", dir.toString()));
        assertThrows(InValidPathException.class, () -> FileSecUtils.getPath("..\\windows"));
        assertThrows(InValidPathException.class, () -> FileSecUtils.getFile(dir.toString(), ".."));
    }

    @Test
    void permissionPresets(@TempDir Path dir) throws Exception {
        Path file = Files.createFile(dir.resolve("key"));
        PermissionType.SENSITIVE_FILE.setFilePermissions(file);
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
        assertEquals(PosixFilePermissions.fromString(FileSecUtils.PERM_750), PermissionType.LOG_DIR.getPermissions());
        assertEquals(PosixFilePermissions.fromString(FileSecUtils.PERM_640), PermissionType.DATA_FILE.getPermissions());
        for (PermissionType type : PermissionType.values()) {
            assertFalse(type.getPermissions().isEmpty(), type.name());
        }
        FileSecUtils.setPosixFilePermissions(file, PermissionType.ENCRYPTION_API_FILE.getPermissions());
        assertEquals("r-x------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
    }
}
