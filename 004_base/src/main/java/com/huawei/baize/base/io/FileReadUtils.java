package com.huawei.baize.base.io;

import com.huawei.baize.base.common.Conditions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * 文件读操作工具类。
 *
 */
public final class FileReadUtils {
    private FileReadUtils() {
    }

    /**
     * 读取文件内容。
     *
     * <p>在读取的时候采用 UTF-8 字符串编码。</p>
     *
     * <p>应调用 existFile(Path file)先进行文件存在性检查。
     * 读出来的字符串长度由size指定。</p>
     *
     * <p>File file = new File("test");</p>
     * <p>File.createNewFile(file);</p>
     *
     * <p>String content = "111111111";</p>
     * <p>FileUtils.writeBytes(file, content.getBytes("utf-8"));</p>
     *
     * <p>String read1 = FileUtils.readFile(file, 2);</p>
     * <p>assertEquals(content.substring(0, 2), read1);</p>
     *
     * <p>String read2 = FileUtils.readFile(file, 1024);</p>
     * <p>assertEquals(content, read2);</p>
     *
     * @param path 读取文件
     * @param size 要读取内容的大小
     * @return 读出来的字符串
     * @throws IOException 读文件失败时抛出此异常
     */
    public static String readFile(Path path, int size) throws IOException {
        Objects.requireNonNull(path, "path must not be null");
        // The size counts chars, not bytes. A character outside the Basic Multilingual Plane uses
        // two of them.
        try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            StringBuilder sb = new StringBuilder();
            int ch = reader.read();
            // For a size of 0 or less, the file is still opened and one char read, but the result
            // is empty.
            while (sb.length() < size && ch > 0) {
                char character = (char) ch;
                sb.append(character);
                ch = reader.read();
            }

            return sb.toString();
        }
    }

    /**
     * 读取文件内容。
     *
     * <p>在读取的时候采用 UTF-8 字符串编码。</p>
     *
     * <p>应调用 existFile(Path file)先进行文件存在性检查。
     * 读出来的字符串长度由size指定。</p>
     *
     * <p>File file = new File("test");</p>
     * <p>File.createNewFile(file);</p>
     *
     * <p>String content = "111111111";</p>
     * <p>FileUtils.writeBytes(file, content.getBytes("utf-8"));</p>
     *
     * <p>String read2 = FileUtils.readFile(file.getAbsolutePath(), 2);</p>
     * <p>assertEquals(content.substring(0, 2), read2);</p>
     *
     * @param path 读取文件
     * @param size 要读取的内容大小
     * @return 读出来的字符串
     * @throws IOException 读文件失败时抛出此异常
     */
    public static String readFile(String path, int size) throws IOException {
        Objects.requireNonNull(path, "path must not be null");
        return readFile(Paths.get(path), size);
    }

    /**
     * 读取文件内容。
     *
     * <p>应调用 existFile(Path file)先进行文件存在性检查</p>
     *
     * <p>File file = new File("test");</p>
     * <p>File.createNewFile(file);</p>
     *
     * <p>String content = "111111111";</p>
     * <p>FileUtils.writeBytes(file, content.getBytes("utf-8"));</p>
     *
     * <p>String read1 = FileUtils.readFile(file, "utf-8");</p>
     * <p>assertEquals(content, read1);</p>
     *
     * @param file 读取文件
     * @param charset 用于读取文件的字符编码
     * @return 文件内容
     * @throws IOException 读文件失败时抛出此异常
     */
    public static String readFile(Path file, Charset charset) throws IOException {
        Objects.requireNonNull(file);

        // The whole file is decoded into memory, and malformed input for the charset surfaces as
        // IOException.
        try (BufferedReader reader = Files.newBufferedReader(file, charset)) {
            StringBuilder sb = new StringBuilder();
            int ch = reader.read();
            while (ch > 0) {
                char character = (char) ch;
                sb.append(character);
                ch = reader.read();
            }

            return sb.toString();
        }
    }

    /**
     * 读取文件内容。
     *
     * <p>应调用 existFile(Path file)先进行文件存在性检查</p>
     *
     * <p>File file = new File("test");</p>
     * <p>File.createNewFile(file);</p>
     *
     * <p>String content = "111111111";</p>
     * <p>FileUtils.writeBytes(file, content.getBytes("utf-8"));</p>
     *
     * <p>byte[] read2 = FileReadUtils.readBytes(file.getAbsolutePath(), 2);</p>
     *
     * @param path 路径
     * @param size 数据大小
     * @return 读出来的内容
     * @throws IOException 当读取过程中有IO异常发生抛出此异常
     */
    public static byte[] readBytes(Path path, int size) throws IOException {
        Objects.requireNonNull(path, "The file path must not be null.");
        // The size is also the array length, so the full size is allocated up front even for a
        // short file.
        Conditions.requireArgument(size > 0, "The size must be positive.");
        try (InputStream in = Files.newInputStream(path)) {
            byte[] bytes = new byte[size];
            int total = 0;
            int count;
            // A read may return fewer bytes than asked for. For example, with size 1024 on a
            // 9-byte file, the first read gives 9 and the next gives -1.
            while (total < size && (count = in.read(bytes, total, size - total)) != -1) {
                total += count;
            }
            if (total > 0) {
                // The result is trimmed to the bytes actually read, so the 9-byte example returns
                // a length-9 array. A full read returns the buffer itself.
                return total == size ? bytes : Arrays.copyOf(bytes, total);
            } else {
                // An empty file gives a zero-length array, never null.
                return new byte[0];
            }
        }
    }

    /**
     * 读取文件内容。
     *
     * <p>与 readBytes(Path path, int size) 比较，仅仅是 path 通过 String 进行传递。</p>
     *
     * @param path 路径
     * @param size 数据大小
     * @return 读出来的内容
     * @throws IOException 当读取过程中有IO异常发生抛出此异常
     */
    public static byte[] readBytes(String path, int size) throws IOException {
        return readBytes(Paths.get(path), size);
    }

    /**
     * 批量读取文件内容。
     *
     * @param dir 读取文件的目录
     * @param nameWildcard 名字通配
     * @param charset 用于读取文件的字符编码
     * @return 文件内容列表
     * @throws IOException 当读取过程中有IO异常发生抛出此异常
     */
    public static List<String> readFiles(Path dir, String nameWildcard, Charset charset)
        throws IOException {
        Objects.requireNonNull(dir);
        Objects.requireNonNull(nameWildcard);

        // Only direct files are read, and the wildcard rules of listFiles apply. Contents come in
        // listing order.
        List<Path> files = FileListUtils.listFiles(dir, nameWildcard);
        List<String> contentList = new ArrayList<>();
        for (Path file : files) {
            contentList.add(readFile(file, charset));
        }
        return contentList;
    }
}
