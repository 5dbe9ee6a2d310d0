package com.huawei.bsp.biz.trail.util;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

/**
 * File permissions from octal strings such as "600".
 */
public final class PathUtil {
    private static final String[] PERMS = {"---", "--x", "-w-", "-wx", "r--", "r-x", "rw-", "rwx"};

    private PathUtil() {
    }

    /**
     * @param file the file
     * @param permString unix permissions, octal (e.g. 600)
     * @return whether set
     * @throws IOException io error
     */
    public static boolean setFilePermision(Path file, String permString) throws IOException {
        if (!FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
            return true;
        }
        if (permString == null || !permString.matches("[0-7]{3}")) {
            return false;
        }
        StringBuilder perm = new StringBuilder();
        for (char digit : permString.toCharArray()) {
            perm.append(PERMS[digit - '0']);
        }
        Files.setPosixFilePermissions(file, PosixFilePermissions.fromString(perm.toString()));
        return true;
    }
}
