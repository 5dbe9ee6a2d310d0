/*
 * Tells whether the default file system offers the "posix" attribute view, which is what POSIX
 * permission handling requires.
 */
package com.huawei.bsp.deploy.util;

import java.nio.file.FileSystems;

public final class FilePathUtilAssist {
    private FilePathUtilAssist() {
    }

    /**
     * @return 默认文件系统是否支持POSIX权限
     */
    public static boolean isPosix() {
        return FileSystems.getDefault().supportedFileAttributeViews().contains("posix");
    }
}
