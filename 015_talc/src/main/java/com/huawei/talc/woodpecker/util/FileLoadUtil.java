package com.huawei.talc.woodpecker.util;

import com.huawei.talc.save.utils.FileCheckUtils;

/**
 * loading of the woodpecker configuration files
 */
public final class FileLoadUtil {
    private FileLoadUtil() {
    }

    /**
     * canonical path of a secure regular file, else ""
     *
     * @param file file path
     * @return checked path
     */
    public static String checkFilePath(String file) {
        return FileCheckUtils.checkFilePath(file);
    }

    /**
     * strip the surrounding white space of a path
     *
     * @param path path
     * @return trimmed path, "" for null
     */
    public static String escapeSpace(String path) {
        return path == null ? "" : path.trim();
    }
}
