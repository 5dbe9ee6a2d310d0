/*
 * Small helpers for closing streams, resolving paths, reading files and opening a stream from a
 * file or a class path resource. closeIgnoringException and readFileContent log failures instead
 * of throwing, and getPath falls back to the absolute path. loadFileAsStream checks the file
 * system first, then a class loader, and returns an open stream that the caller must close.
 */
package com.huawei.bsp.as.util;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * IO工具类
 */
public final class IOUtil {
    private static final OssLog LOGGER = OssLogFactory.getLogger(IOUtil.class);

    private IOUtil() {
    }

    /**
     * 关闭流，忽略异常
     *
     * @param closeable 可关闭的对象
     */
    public static void closeIgnoringException(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // Only the fact of failure is logged at debug level; the exception itself is dropped.
            LOGGER.debug("close failed.");
        }
    }

    /**
     * 文件的规范路径，取不到时为绝对路径
     *
     * @param file 文件
     * @return 路径
     */
    public static String getPath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            // Canonical resolution can fail with an I/O error, for example while following links;
            // getAbsolutePath needs no file system access, so it serves as the fallback.
            return file.getAbsolutePath();
        }
    }

    /**
     * 读取文件内容（UTF-8）
     *
     * @param fileName 文件名
     * @return 文件内容，读取失败返回null
     */
    public static String readFileContent(String fileName) {
        try {
            return new String(Files.readAllBytes(new File(fileName).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Callers must check for null, because a missing or unreadable file yields null
            // instead of an exception.
            LOGGER.error("read file failed.");
            return null;
        }
    }

    /**
     * 加载文件为输入流：先按文件路径，再按classpath资源
     *
     * @param file 文件名
     * @return 输入流，找不到时为null
     * @throws IOException IOException
     * @throws URISyntaxException URISyntaxException
     */
    public static InputStream loadFileAsStream(String file) throws IOException, URISyntaxException {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        // The thread's context class loader wins; IOUtil's own loader is used only when none is
        // set.
        return loadFileAsStream(file, cl == null ? IOUtil.class.getClassLoader() : cl);
    }

    /**
     * 加载文件为输入流：先按文件路径，再按classloader中的资源
     *
     * @param file 文件名
     * @param cl class loader
     * @return 输入流，找不到时为null
     * @throws IOException IOException
     * @throws URISyntaxException URISyntaxException
     */
    public static InputStream loadFileAsStream(String file, ClassLoader cl) throws IOException, URISyntaxException {
        File f = new File(file);
        // An existing regular file on disk takes precedence over a class path resource of the same
        // name; a directory falls through to the class loader lookup.
        if (f.isFile()) {
            return new FileInputStream(f);
        }
        URL url = (cl == null ? IOUtil.class.getClassLoader() : cl).getResource(file);
        if (url == null) {
            return null;
        }
        // A resource that is a plain file, such as one in an exploded classes directory, is opened
        // directly; jar entries and other protocols use url.openStream.
        if ("file".equals(url.getProtocol())) {
            return new FileInputStream(new File(url.toURI()));
        }
        return url.openStream();
    }
}
