package com.huawei.cloudsop.tokenhelper.util;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

public class PathUtil {


    private static final boolean NOT_POSIX = !FileSystems.getDefault().supportedFileAttributeViews().contains("posix");

    /**
     * Default permission private.
     *
     * @param file access file
     * @return boolean
     * @throws IOException if error happen.
     */
    public static boolean setDefaultPermision(Path file) throws IOException {
        // "600" becomes "rw-------": owner read and write only.
        return setFilePermision(file, "600");
    }

    /**
     * set file permission.<br/>
     * posix permissions format:
     * [r-][w-][x-], [4 2 1]
     *
     * @param file       to set permission.
     * @param permString perm string unix 755
     * @return setted return true.
     * @throws IOException io error happen.
     */
    public static boolean setFilePermision(Path file, String permString) throws IOException {
        // do nothing.
        if (NOT_POSIX) {
            // Reports success although no permission was set.
            return true;
        }

        // 777 rwxrwxrwx
        String perm = tryNumber2LetterPerm(permString);
        // A digit outside 0-7 maps to "", so e.g. "689" becomes "rw-" and is rejected here; a
        // malformed 9-letter string still makes fromString throw IllegalArgumentException.
        if (perm.length() != 9) {
            return false;
        }
        Files.setPosixFilePermissions(file, PosixFilePermissions.fromString(perm));
        return true;
    }

    /**
     * Only 3-character strings are converted, e.g. "755" to "rwxr-xr-x"; anything else passes
     * through unchanged, so "rwxr-x---" also works.
     */
    private static String tryNumber2LetterPerm(String digitPerm) {
        if (digitPerm.length() == 3) {
            return toStringPerm(digitPerm.charAt(0)) +
                    toStringPerm(digitPerm.charAt(1)) +
                    toStringPerm(digitPerm.charAt(2));
        }
        return digitPerm;
    }

    private static String toStringPerm(char ch) {
        switch (ch - '0') {
            case 0:
                return "---";
            case 1:
                return "--x";
            case 2:
                return "-w-";
            case 3:
                return "-wx";
            case 4:
                return "r--";
            case 5:
                return "r-x";
            case 6:
                return "rw-";
            case 7:
                return "rwx";
            default:
                return "";
        }
    }
}
