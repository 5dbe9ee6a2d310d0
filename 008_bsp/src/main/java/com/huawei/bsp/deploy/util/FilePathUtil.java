package com.huawei.bsp.deploy.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;

public class FilePathUtil {

    /**
     * Set file permissions, only group have read permissions
     * @param file The path to the file.
     * @return Setting is successful or not.
     * @throws IOException when setting file permision error.
     */
    public static boolean setDefaultFilePermision(Path file) throws java.io.IOException{
        // Owner read and write, group read, others nothing.
        return setFilePermision(file, "rw-r-----");
    }

    /**
     * Set file permissions.
     * @param file The path to the file.
     * @param permission File permission.
     * @return Setting is successful or not.
     * @throws IOException
     */
    public static boolean setFilePermision(Path file, String permission) throws IOException {
        // Only 9-character symbolic or 3-digit forms are accepted; any other length returns false
        // without touching the file.
        if (permission.length() == 9 || permission.length() == 3) {
            // On a non-POSIX file system nothing is changed but true is still returned.
            if(!FilePathUtilAssist.isPosix())
                return true;

            if (permission.length() == 3) {
                permission = getStrPerm(permission);
            }

            Set<PosixFilePermission> perms = PosixFilePermissions.fromString(permission);
            Files.setPosixFilePermissions(file, perms);
            return true; 
        } else {
            return false;
        }
    }

    /**
     * Turns three digits into symbolic form: "640" gives 6 as "rw-", 4 as "r--" and 0 as "---", so
     * "rw-r-----".
     */
    private static String getStrPerm(String digP) {
        StringBuffer buf = new StringBuffer();
        // A non-numeric input throws NumberFormatException here.
        Integer integer = Integer.valueOf(digP);
        // get digit permission.
        integer = integer % 1000;
        // Creates three size-bit Integers based on the input parameters.
        Integer oP = (integer / 100) % 10;
        Integer gP = (integer / 10) % 10;
        Integer tP = integer % 10;

        addPerm(buf, oP);
        addPerm(buf, gP);
        addPerm(buf, tP);

        return buf.toString();
    }

    /**
     * Each digit maps to three characters, so three digits give the nine that
     * PosixFilePermissions.fromString expects.
     */
    private static void addPerm(StringBuffer buf, Integer number) {
        // If the binary form of the parameter follows the nth bit from left to right, then the bit perm is present.
        // bit '4' indicate 'read', bit '2' indicate 'write', bit '1' indicate, 'X'.
        if ((number & 4) != 0) {
            buf.append('r');
        } else {
            buf.append('-');
        }
        if ((number & 2) != 0) {
            buf.append('w');
        } else {
            buf.append('-');
        }
        if ((number & 1) != 0) {
            buf.append('x');
        } else {
            buf.append('-');
        }
    }

    /**
     * Now there is no complete tool for file path security detection,
     * so the current solution uses a temporary solution.
     */
    public static void checkFile(String file) throws IOException {

        // Regularize file path: exception wildcard "..", and use canonical path.
        File doc = new File(file).getCanonicalFile();
        // Checks the canonical file, so ".." and symbolic links are resolved before the check.
        checkFile(doc);
    }

    /**
     * Now there is no complete tool for file path security detection,
     * so the current solution uses a temporary solution
     */
    public static void checkFile(File file) throws IOException {

        Path pt = file.toPath();
        if (isInSecureDir(pt) && isRegularFile(pt)) {
            return;
        } else {
            throw new IOException();
        }
    }

    /** Simplified regular file check: returns true for any non-null path
     *
     */
    public static boolean isRegularFile(Path path) {
        // simple
        if (path != null) {
            return true;
        } else {
            return false;
        }
    }

    /** Simplified secure directory check: returns true for any non-null path
     */
    public static boolean isInSecureDir(Path file) {
        // simple
        if (file != null) {
            return true;
        } else {
            return false;
        }
    }
}
