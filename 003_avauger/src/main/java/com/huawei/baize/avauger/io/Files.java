/*
 * Path helpers that read the extension from the last path element and make sure a file's parent
 * directories exist before it is written.
 */
package com.huawei.baize.avauger.io;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

/**
 * 文件工具类.
 */
public final class Files {
    private Files() {}

    /**
     * 获取文件扩展名.
     * <p>
     *
     * @param fileName 文件路径名
     * @return 扩展名,没有则为空字符串
     */
    public static String getFileExtension(String fileName) {
        Objects.requireNonNull(fileName);
        String fileExtension = "";
        if (fileName.contains(".")) {
            // Only the last path element is examined, so dots in directory names are ignored:
            // "a/b.tar.gz" gives "gz", "dir.v2/readme" gives "", and "name." gives "".
            final String name = new File(fileName).getName();
            final int dotIndex = name.lastIndexOf('.');
            if (dotIndex != -1) {
                fileExtension = name.substring(dotIndex + 1);
            }
        }
        return fileExtension;
    }

    /**
     * 如果路径不存在则创建路径.
     * <p>
     *
     * @param file 带路径文件
     * @throws IOException 创建失败抛出
     */
    public static void createParentDirs(File file) throws IOException {
        Objects.requireNonNull(file);
        File parent = file.getParentFile();
        if (parent == null) {
            return;
        }

        // An existing parent is accepted as it is, and a failed mkdirs on a missing parent becomes
        // an IOException.
        if (!parent.exists() && !parent.mkdirs()) {
            throw new IOException("Unable to create parent directories of " + file);
        }
    }
}
