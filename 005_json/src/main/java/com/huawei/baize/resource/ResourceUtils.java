package com.huawei.baize.resource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * 资源文件读写工具
 */
public final class ResourceUtils {
    private ResourceUtils() {
    }

    /**
     * 以utf-8编码读取本地文件内容
     *
     * @param path 文件路径
     * @return 文件内容
     * @throws IOException 读取异常
     */
    public static String load(Path path) throws IOException {
        return load(path, StandardCharsets.UTF_8);
    }

    /**
     * 以指定编码读取本地文件内容
     *
     * @param path    文件路径
     * @param charset 字符编码
     * @return 文件内容
     * @throws IOException 读取异常
     */
    public static String load(Path path, Charset charset) throws IOException {
        return new String(Files.readAllBytes(path), charset);
    }

    /**
     * 读取ClassPath中的资源内容
     *
     * @param resourcePath 资源在ClassPath中的相对路径
     * @param charset      字符编码
     * @return 资源内容
     * @throws IOException 资源不存在或读取异常
     */
    public static String loadFromClasspath(String resourcePath, Charset charset) throws IOException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = ResourceUtils.class.getClassLoader();
        }
        try (InputStream in = loader.getResourceAsStream(resourcePath)) {
            if (in == null) {
                throw new IOException("resource not found in classpath: " + resourcePath);
            }
            return new String(in.readAllBytes(), charset);
        }
    }

    /**
     * 以指定编码将文本写入本地文件(覆盖)
     *
     * @param text    文本
     * @param path    文件路径
     * @param charset 字符编码
     * @throws IOException 写入异常
     */
    public static void write(String text, Path path, Charset charset) throws IOException {
        Files.write(path, text.getBytes(charset));
    }
}
