/*
 * Returns a file's last-modified time in epoch milliseconds, read through NIO basic attributes. A
 * null file, a missing file or a failed read is logged and yields -1.
 */
package com.huawei.bsp.util;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * file property util
 */
public class FilePropertyUtil {

    private static final OssLog LOGGER = OssLogFactory.getLogger(FilePropertyUtil.class);

    /**
     * get file property
     *
     * @param file file
     * @return lastModified
     */
    public static long getFilelastModifiedTime(File file) {
        if (null != file && file.exists()) {
            BasicFileAttributes attrs = null;
            try {
                // Files.readAttributes throws IOException on failure, and that case is mapped to
                // -1 below. The file can still disappear between the exists check and this read.
                attrs = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
            } catch (IOException ex) {
                LOGGER.error("get appConfFile lastModifiedTime error {}", ex.getMessage());
                return -1;
            }
            return attrs.lastModifiedTime().toMillis();
        } else {
            LOGGER.error("file not exists");
            return -1;
        }
    }
}
