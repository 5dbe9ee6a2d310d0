package com.huawei.baize.base.io;

import com.huawei.baize.base.common.Conditions;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件实用工具类
 * 提供创建文件, 创建文件夹, 删除文件/文件夹, 清空文件夹
 *
 */
public final class FileUtils {

    private static final Logger log = LoggerFactory.getLogger(FileUtils.class);

    private FileUtils() {

    }

    /**
     * 创建一个文件路径
     *
     * @param file 文件路径
     * @return {@link Path}
     * @throws IOException 当文件存在且不为普通文件抛出
     */
    public static Path createFile(String file) throws IOException {
        Objects.requireNonNull(file);

        return createFile(Paths.get(file));
    }

    /**
     * 创建一个文件路径
     *
     * @param file 文件路径
     * @return {@link Path}
     * @throws IOException 当文件存在且不为普通文件抛出
     */
    public static Path createFile(Path file) throws IOException {
        // An existing regular file is returned untouched; only an existing directory is rejected.
        Objects.requireNonNull(file);
        // 文件必须不是目录, 但可以不存在
        if (Files.exists(file)) {
            // 如果存在文件, 则校验其不能是目录
            if (Files.isDirectory(file)) {
                throw new FileAlreadyExistsException("Exists not dir file.");
            }
        } else {
            // A bare file name has no parent, so the file is created in the working directory.
            Path parent = file.getParent();
            if (parent != null && !Files.exists(parent)) {
                Files.createDirectories(parent);
            }
            Files.createFile(file);
        }
        return file;
    }

    /**
     * 创建一个文件夹路径
     *
     * @param dir 文件夹路径
     * @return {@link Path}
     * @throws IOException 当文件存在且不为文件夹抛出
     */
    public static Path createDir(String dir) throws IOException {
        Objects.requireNonNull(dir);

        return createDir(Paths.get(dir));
    }

    /**
     * 创建一个文件夹路径
     *
     * @param dir 文件夹路径
     * @return {@link Path}
     * @throws IOException 当文件存在且不为文件夹抛出
     */
    public static Path createDir(Path dir) throws IOException {
        Objects.requireNonNull(dir);
        // 文件夹必须是目录, 但可以不存在
        if (Files.exists(dir)) {
            // 如果存在文件, 则校验其必须为目录
            if (!Files.isDirectory(dir)) {
                throw new FileAlreadyExistsException("Exists not dir file.");
            }
        } else {
            // createDirectories also creates every missing ancestor.
            Files.createDirectories(dir);
        }
        return dir;
    }

    /**
     * 删除给定目录下的文件/文件夹
     *
     * @param dir        目录路径
     * @param wildcard   通配符表达式
     * @param fileOptions 文件选项
     */
    static void deleteInDir(Path dir,
                            String wildcard,
                            FileOption... fileOptions) throws IOException {
        FileDeleter.deleteInDir(dir, OptionParam.of(dir, wildcard, fileOptions));
    }

    /**
     * 删除给定目录下的所有文件/文件夹
     *
     * @param dir 目录路径
     * @throws IOException 参数为空, 或删除过程中发生错误抛出
     */
    public static void deleteRecursiveInDir(Path dir) throws IOException {
        Objects.requireNonNull(dir);

        // Differs from deleteFilesRecursiveInDir only by omitting FileOption.ONLY_FILE.
        deleteInDir(dir, "**");
    }

    /**
     * 删除给定目录下的文件
     *
     * @param dir 目录路径
     * @throws IOException 参数为空, 或删除过程中发生错误抛出
     */
    public static void deleteFilesInDir(Path dir) throws IOException {
        Objects.requireNonNull(dir);

        deleteInDir(dir, "*", FileOption.ONLY_FILE);
    }

    /**
     * 删除给定目录下指定名称通配符的文件
     *
     * @param dir          目录路径
     * @param nameWildcard 文件名通配符
     * @throws IOException 参数为空, 或删除过程中发生错误抛出
     */
    public static void deleteFilesInDir(Path dir, String nameWildcard) throws IOException {
        Objects.requireNonNull(dir);

        deleteInDir(dir, nameWildcard, FileOption.ONLY_FILE);
    }

    /**
     * 删除给定目录下的所有文件
     *
     * @param dir 目录路径
     * @throws IOException 参数为空, 或删除过程中发生错误抛出
     */
    public static void deleteFilesRecursiveInDir(Path dir) throws IOException {
        Objects.requireNonNull(dir);

        deleteInDir(dir, "**", FileOption.ONLY_FILE);
    }

    /**
     * 删除给定目录下指定名称通配符的所有文件
     *
     * @param dir          目录路径
     * @param nameWildcard 文件名通配符
     * @throws IOException 参数为空, 或删除过程中发生错误抛出
     */
    public static void deleteFilesRecursiveInDir(Path dir, String nameWildcard) throws IOException {
        Objects.requireNonNull(dir);

        deleteInDir(dir, WildcardUtils.concatWildcard("**/", nameWildcard), FileOption.ONLY_FILE);
    }

    /**
     * 删除给定目录下指定名称通配符的指定最大数量的过期(最后修改时间)的文件
     *
     * @param dir           目录路径
     * @param maxFileAmount 最大文件数
     * @param nameWildcard  文件名通配符
     * @throws IOException 参数为空, maxFileAmount小于等于0, 可能发生了IO错误抛出
     */
    public static void deleteExpiredFilesInDir(Path dir,
                                               int maxFileAmount,
                                               String nameWildcard) throws IOException {
        Objects.requireNonNull(dir, "dir must not be null");
        Conditions.requireArgument(maxFileAmount > 0, "maxFileAmount must be greater than zero");

        List<Path> files = FileListUtils.listFiles(dir, nameWildcard);
        // With 7 matching files and a maxFileAmount of 5, the first 2 entries after sorting are
        // deleted, so the sort must put the oldest first.
        int expiredFileCount = files.size() - maxFileAmount;
        if (expiredFileCount > 0) {
            PathUtils.sortFileByLastModified(files);
            for (int i = 0; i < expiredFileCount; i++) {
                // Files.delete throws if a file vanished after listing, which leaves the remaining
                // expired files in place.
                Files.delete(files.get(i));
            }
        }
    }

    /**
     * 删除给定的文件路径(可以为目录路径或者文件路径)
     *
     * @param dirOrFile 文件或目录路径
     * @param wildcard  文件选择通配符
     * @param fileOptions  删除选项
     * @throws IOException 路径为空或删除过程文件是发生IO错误
     */
    static void delete(Path dirOrFile,
                       String wildcard,
                       FileOption... fileOptions) throws IOException {
        Objects.requireNonNull(dirOrFile);
        // A missing path is not an error here; the call simply returns.
        if (!Files.exists(dirOrFile)) {
            return;
        }

        FileDeleter.deleteFileOrDir(dirOrFile, OptionParam.of(dirOrFile, wildcard, fileOptions));
    }

    /**
     * 删除给定的文件路径
     *
     * @param dirOrFile 文件路径
     * @throws IOException 路径为空或删除过程文件是发生IO错误抛出
     */
    public static void deleteRecursive(Path dirOrFile) throws IOException {
        Objects.requireNonNull(dirOrFile);

        delete(dirOrFile, "**");
    }

    /**
     * 递归删除给定的文件路径集合
     *
     * @param dirOrFiles 文件或目录路径集合
     * @throws IOException dirOrFiles为空,删除过程抛出
     */
    public static void deleteRecursiveBatch(Collection<String> dirOrFiles) throws IOException {
        // Null or empty input is rejected before anything is deleted.
        Conditions.requireArgument(dirOrFiles != null);
        Conditions.requireArgument(!dirOrFiles.isEmpty());

        // Paths are deleted in order; a failure stops the batch, and earlier deletions stay done.
        // Missing paths are skipped.
        for (String path : dirOrFiles) {
            deleteRecursive(Paths.get(path));
        }
    }

    /**
     * 计算文件或目录大小
     *
     * @param dirOrFile 文件或目录路径
     * @return 返回文件/目录大小
     * @throws IOException dirOrFile为空,计算过程中发生IO错误
     */
    public static long calcFileSize(Path dirOrFile) throws IOException {
        Objects.requireNonNull(dirOrFile);
        // A missing path yields 0 rather than an error.
        long size = 0;
        if (Files.exists(dirOrFile)) {
            if (Files.isDirectory(dirOrFile)) {
                List<Path> files = FileListUtils.listFilesRecursive(dirOrFile);
                // File.length() returns 0 for a file removed after listing, so the sum does not
                // fail on it.
                size = files.stream().mapToLong(file -> file.toFile().length()).sum();
            } else {
                size = dirOrFile.toFile().length();
            }
        }

        return size;
    }
}
