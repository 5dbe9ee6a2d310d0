/*
 * Filesystem helpers for reading, writing, copying, creating and deleting files, several of them
 * gated by AAMSecureFileUtil checks. Writes are checked against the environment-configured roots.
 * Deletes and reads use the fixed roots, which also require the file to exist. Written files and
 * newly created directories get the sensitive permissions from PermissionType, and I/O failures
 * are mostly rethrown as FileException carrying the call stack text.
 */
package com.huawei.aamonitor.util.file;

import com.huawei.aamonitor.exception.FileException;
import com.huawei.aamonitor.util.ExceptionStackLogger;
import com.huawei.aamonitor.util.log.LogbackUtil;
import com.huawei.baize.base.string.StringCheckUtils;
import com.huawei.baize.security.misc.io.PermissionType;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.StringJoiner;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.Logger;

/**
 * file util
 */
public final class AAMFileUtil {
    private static final Logger LOGGER = LogbackUtil.getInstance();

    private AAMFileUtil() {
    }

    /**
     * 注意此方法存在隐患，无法区分链接文件、软连接文件和文件
     *
     * @param filePath 目录路径
     * @return 是否存在
     */
    public static boolean exists(String filePath) {
        return exists(FileUtils.getFile(filePath));
    }

    public static boolean exists(File file) {
        return file.exists();
    }

    /**
     * 删除目录和文件夹，非安全路径不允许删除
     *
     * @param dirPath 目录路径
     * @throws FileException
     */
    public static void delete(String dirPath) throws FileException {
        delete(FileUtils.getFile(dirPath));
    }

    /**
     * 删除目录和文件夹
     *
     * @param dir 目录路径
     * @throws FileException
     */
    public static void delete(File dir) throws FileException {
        // A missing path is a silent no-op, which also keeps the existence-requiring secure check
        // below from rejecting it.
        if (!dir.exists()) {
            return;
        }
        // The check runs again on every recursive call using canonical paths, so a child that
        // resolves outside the fixed roots throws FileException partway through, after earlier
        // siblings are already gone.
        if (!AAMSecureFileUtil.isInSecureDirWithoutInput(dir)) {
            throw new FileException("not in secure path, can not delete");
        }
        if (dir.isDirectory()) {
            String[] children = dir.list();
            // File.list returns null when the directory can't be read; the method then returns
            // without deleting this directory or throwing.
            if (children == null) {
                return;
            }
            // Children go first, depth-first, because File.delete fails on a non-empty directory.
            for (String child : children) {
                File file = FileUtils.getFile(dir, child);
                delete(file);
            }
        }
        if (!dir.delete()) {
            throw new FileException("delete " + dir + " failed");
        }
    }

    /**
     * getCanonicalPath
     *
     * @param inPath file path
     * @return CanonicalPath
     */
    public static String getCanonicalPath(String inPath) {
        try {
            // Both a null input and an IOException during canonicalization give null, so callers
            // must handle null.
            if (inPath == null) {
                return null;
            }
            File file = FileUtils.getFile(inPath);
            return file.getCanonicalPath();
        } catch (IOException e) {
            LOGGER.error("file.getCanonicalPath() IOException!");
            return null;
        }
    }

    /**
     * 将字符串写入文件，要求必须在安全路径。
     *
     * @param path    路径
     * @param name    文件名
     * @param content 文件内容
     * @throws FileException
     */
    public static void writeStringToFile(String path, String name, String content) throws FileException {
        // The directory is checked before makeDirs runs, so no directories are created outside the
        // roots.
        if (!AAMSecureFileUtil.isInSecureDir(path)) {
            throw new FileException("not in secure dir");
        }
        makeDirs(path);
        // The joined path is checked again because the name can leave the directory: for example,
        // the name ../../x under /a/b/c resolves to /a/x.
        if (!AAMSecureFileUtil.isInSecureDir(FileUtils.getFile(path, name))) {
            throw new FileException("not in secure dir");
        }
        Path filePath = Paths.get(path, name);
        try (BufferedWriter writer = Files.newBufferedWriter(filePath, StandardCharsets.UTF_8)) {
            writer.write(content);
            writer.flush();
        } catch (IOException e) {
            throw new FileException("write file failed.", ExceptionStackLogger.getCallStack(e));
        } finally {
            // Permissions are applied in finally, so they are set even after a failed write; a
            // failure here is only logged and doesn't replace the write's FileException.
            try {
                PermissionType.SENSITIVE_FILE.setFilePermissions(filePath);
            } catch (IOException e) {
                LOGGER.error("failed to set sensitive file permissions.");
            }
        }
    }

    /**
     * close closable
     *
     * @param closeables closeable
     */
    public static void close(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException e) {
                    return;
                }
            }
        }
    }

    /**
     * 递归创建文件夹。
     *
     * @param path 路径名
     * @throws FileException
     */
    public static void makeDirs(String path) throws FileException {
        // A blank path, a path taken by a regular file, and any mkdirs or permission failure all
        // surface as the same FileException.
        if (!mkDirs(path)) {
            throw new FileException("make dir failed");
        }
    }

    private static boolean mkDirs(String dirPath) {
        if (StringCheckUtils.isBlank(dirPath)) {
            return false;
        }
        File file = FileUtils.getFile(dirPath);
        // An existing directory is accepted as it is, and its permissions are left unchanged.
        if (file.exists() && file.isDirectory()) {
            return true;
        }
        if (file.mkdirs()) {
            try {
                // Only the leaf directory gets SENSITIVE_DIR; parents that mkdirs creates along
                // the way keep their default permissions.
                PermissionType.SENSITIVE_DIR.setFilePermissions(file.toPath());
                return true;
            } catch (IOException e) {
                LOGGER.error("failed to set sensitive directory permissions.");
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * 拷贝文件
     *
     * @param srcPath 文件路径
     * @param dstPath 目的路径
     * @throws FileException
     */
    public static void copyFile(String srcPath, String dstPath) throws FileException {
        try {
            // Commons IO overwrites an existing destination file; an IOException is rethrown with
            // its call stack text.
            FileUtils.copyFile(FileUtils.getFile(srcPath), FileUtils.getFile(dstPath));
        } catch (IOException e) {
            throw new FileException("copyFile failed", ExceptionStackLogger.getCallStack(e));
        }
    }

    /**
     * 拷贝文件夹
     *
     * @param srcPath 文件路径
     * @param dstPath 目的路径
     * @throws FileException
     */
    public static void copyDirectory(String srcPath, String dstPath) throws FileException {
        try {
            FileUtils.copyDirectory(FileUtils.getFile(srcPath), FileUtils.getFile(dstPath));
        } catch (IOException e) {
            throw new FileException("copyDirectory failed", ExceptionStackLogger.getCallStack(e));
        }
    }

    /**
     * 获取文件内容，要求在安全路径下操作。
     *
     * @param path 文件路径
     * @return 文件内容
     */
    public static String getFileContent(String path) {
        // This check requires the file to exist under a fixed root, so a missing or outside file
        // returns the same empty string as an empty file or a read error.
        if (!AAMSecureFileUtil.isInSecureDirWithoutInput(path)) {
            LOGGER.error("get content failed, not in secure path");
            return "";
        }
        // Lines are rejoined with the platform separator and no trailing one: a\r\nb\n becomes a,
        // separator, b, so line endings are normalized and the final newline is dropped.
        StringJoiner joiner = new StringJoiner(System.lineSeparator());
        String lineContent;
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(Files.newInputStream(Paths.get(path)), StandardCharsets.UTF_8))) {
            for (lineContent = br.readLine(); lineContent != null; lineContent = br.readLine()) {
                joiner.add(lineContent);
            }
            return joiner.toString();
        } catch (IOException e) {
            LOGGER.error("get content failed, with IOException");
            return "";
        }
    }
}
