/*
 * Writes a string to a file in a given charset, either replacing the file's content or appending
 * to it, after creating any missing parent directories through FileUtils.createDir.
 */
package com.huawei.baize.base.io;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Objects;

/**
 * 文件写入工具类
 */
public final class FileWriteUtils {

    private FileWriteUtils() {

    }

    /**
     * 以指定字符集覆盖写入文件
     * <p>文件不存在将自动创建</p>
     *
     * @param content    被写入的内容
     * @param targetFile 目标文件
     * @param charset    目标字符集
     * @throws java.io.IOException 参数为空或者IO错误抛出
     */
    public static void writeToFile(String content, Path targetFile,
                                   Charset charset) throws java.io.IOException {
        Objects.requireNonNull(content);
        Objects.requireNonNull(targetFile);
        // getParent is null for a bare file name, which resolves against the current directory, so
        // no directory needs creating then.
        Path parent = targetFile.getParent();
        if (parent != null) {
            // createDir throws if the parent path exists but is not a directory, so nothing is
            // written in that case.
            FileUtils.createDir(parent);
        }
        // CREATE with TRUNCATE_EXISTING makes a new file or cuts an existing one to zero length
        // first, so empty content leaves an empty file.
        Files.write(targetFile, content.getBytes(charset), StandardOpenOption.CREATE,
            StandardOpenOption.TRUNCATE_EXISTING);
    }

    /**
     * 以指定字符集追加写入文件
     * <p>文件不存在将自动创建</p>
     *
     * @param content    被写入的内容
     * @param targetFile 目标文件
     * @param charset    目标字符集
     * @throws java.io.IOException 参数为空或者IO错误抛出
     */
    public static void writeAppendToFile(String content, Path targetFile,
                                         Charset charset) throws java.io.IOException {
        Objects.requireNonNull(content);
        Objects.requireNonNull(targetFile);
        Path parent = targetFile.getParent();
        if (parent != null) {
            FileUtils.createDir(parent);
        }
        // CREATE with APPEND makes the file on the first call and adds to its end on later calls.
        Files.write(targetFile, content.getBytes(charset), StandardOpenOption.CREATE,
            StandardOpenOption.APPEND);
    }
}
