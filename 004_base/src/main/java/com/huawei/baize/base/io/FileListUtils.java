package com.huawei.baize.base.io;

import com.huawei.baize.base.common.Conditions;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 文件和目录列举工具类。
 *
 */
public final class FileListUtils {
    private FileListUtils() {
    }

    /**
     * List files and directories contained by the directory.
     *
     * <p>The filtering-rule parameter could be a file name like "folder-name"
     * or a path like "folder/folder-name" or a wildcard expression.</p>
     *
     * <p>The wildcard expression supports "*" and "**", "*" represents
     * contains everything except the file separator, "**" is a special one,
     * that represents contains everything.</p>
     *
     * <p>e.g. if the directory contains following files and directories:</p>
     * <ul>
     *   <li>nested-folder/file.ext</li>
     *   <li>nested-folder/sub-nested-folder</li>
     *   <li>file2.ext</li>
     * </ul>
     *
     * <p>If filtering-rule is "**", it will list all of the three;</p>
     * <p>If filtering-rule is "*", it will list two of them:
     * "nested-folder" and "file2.ext";</p>
     * <p>If filtering-rule is "*.ext", it will list "file2.ext" only.</p>
     *
     * @param dir 目标目录
     * @param filteringRule 过滤规则
     * @param fileOptions 文件操作选项
     * @return 文件和目录列表
     * @throws IOException IOException
     */
    public static List<Path> list(Path dir, String filteringRule, FileOption... fileOptions) throws IOException {
        // A missing dir gives an empty list; an existing path that is not a directory raises
        // IOException.
        Objects.requireNonNull(dir);
        Objects.requireNonNull(filteringRule);
        return FileLister.listInDir(dir, OptionParam.of(dir, filteringRule, fileOptions));
    }

    /**
     * List files and directories contained by the directory.
     *
     * @param dir 目标目录
     * @return 目录下文件和目录列表
     * @throws IOException IOException
     */
    public static List<Path> list(Path dir) throws IOException {
        Objects.requireNonNull(dir, "dir must not be null");
        // Unlike the filtered overload, a missing dir makes Files.list throw instead of returning
        // an empty list. Closing the stream releases the directory handle.
        try (Stream<Path> pathStream = Files.list(dir)) {
            return pathStream.collect(Collectors.toList());
        }
    }

    /**
     * List files and directories contained by the directory recursively.
     *
     * <p>It contains the files directly under the directory, and files
     * under the sub-directories.</p>
     *
     * @param dir 目标目录
     * @return 递归列举的文件和目录列表
     * @throws IOException IOException
     */
    public static List<Path> listRecursive(Path dir) throws IOException {
        // "**" matches at every depth, so subdirectories are returned along with files.
        return list(dir, "**");
    }

    /**
     * List files (only) contained by the directory.
     *
     * <p>Like list (Path), it doesn't scan files in sub-directories.</p>
     * @param dir 目标目录
     * @return 目录下文件列表
     * @throws IOException IOException
     */
    public static List<Path> listFiles(Path dir) throws IOException {
        Objects.requireNonNull(dir, "dir must not be null");
        // "*" does not cross the separator, so only direct children are considered, and ONLY_FILE
        // drops the directories among them.
        return list(dir, "*", FileOption.ONLY_FILE);
    }

    /**
     * List files by name wildcard contained by the directory.
     *
     * <p>The file name wildcard rule could be a file name like "file-name"
     * or a wildcard expression.</p>
     *
     * <p>The wildcard expression supports "*", which represents contains everything.
     * But its match range is limited to the **file name**.</p>
     *
     * <p>e.g. if the directory contains following files and directories:</p>
     * <ul>
     *   <li>nested-folder/file.ext</li>
     *   <li>nested-folder/sub-nested-folder</li>
     *   <li>file2.ext</li>
     * </ul>
     *
     * <p>If file-name-wildcard is "*.ext", it will match "file2.ext".
     * If you want to match files in sub-directories,
     * try WildcardUtils.concatWildcard("**", fileNameWildcard).</p>
     *
     * <p>The wildcard doesn't support recursive wildcard "**".
     * If you want to list files recursively by wildcard,
     * try listFilesRecursive(Path, String).</p>
     *
     * <p>Like list (Path), it doesn't scan files in sub-directories.</p>
     *
     * @param dir 目录
     * @param nameWildcard 名字通配符
     * @return 文件列表
     * @throws IOException IOException
     */
    public static List<Path> listFiles(Path dir, String nameWildcard) throws IOException {
        Objects.requireNonNull(dir);
        Objects.requireNonNull(nameWildcard);
        // The wildcard must be a bare name: a separator or a recursive "**" is rejected before
        // listing.
        Conditions.requireArgument(!nameWildcard.contains(File.separator));
        Conditions.requireArgument(!nameWildcard.contains("**"));
        return list(dir, nameWildcard, FileOption.ONLY_FILE);
    }

    /**
     * List files by name regex contained by the directory.
     *
     * <p>The file name regex rule could be a file name like "file-name"
     * or a regex expression.</p>
     *
     * <p>Like list (Path), it doesn't scan files in sub-directories.</p>
     *
     * @param dir 目录
     * @param nameRegex 名字正则表达式
     * @return 文件列表
     * @throws IOException IOException
     */
    public static List<Path> listFilesByRegex(Path dir, String nameRegex) throws IOException {
        Objects.requireNonNull(dir);
        Objects.requireNonNull(nameRegex);
        // This differs from listFilesRecursiveByRegex only in the first boolean passed to
        // OptionParam.of.
        return FileLister.listInDir(dir, OptionParam.of(dir, nameRegex, false, false, FileOption.ONLY_FILE));
    }

    /**
     * List files contained by the directory recursively.
     *
     * <p>It contains the files directly under the directory, and files
     * under the sub-directories.</p>
     *
     * <p>Unlike listRecursive(Path), list the files only.</p>
     *
     * @param dir 目录
     * @return 文件列表
     * @throws IOException IOException
     */
    public static List<Path> listFilesRecursive(Path dir) throws IOException {
        // Directories are still walked to reach nested files, but ONLY_FILE keeps them out of the
        // result.
        return list(dir, "**", FileOption.ONLY_FILE);
    }

    /**
     * List files by name wildcard contained by the directory recursively.
     *
     * <p>It contains the files directly under the directory, and files
     * under the sub-directories.</p>
     *
     * <p>The syntax of file-name-wildcard is the same as listFiles(Path, String).</p>
     *
     * @param dir 目录
     * @param nameWildcard 名字通配符
     * @return 文件列表
     * @throws IOException IOException
     */
    public static List<Path> listFilesRecursive(Path dir, String nameWildcard) throws IOException {
        Objects.requireNonNull(dir);
        Objects.requireNonNull(nameWildcard);
        return list(dir, WildcardUtils.concatWildcard("**/", nameWildcard), FileOption.ONLY_FILE);
    }

    /**
     * List files by name regex contained by the directory recursively.
     *
     * <p>It contains the files directly under the directory, and files
     * under the sub-directories.</p>
     *
     * <p>The syntax of file-name-wildcard is the same as listFiles(Path, String).</p>
     *
     * @param dir 目录
     * @param nameRegex 名字正则
     * @return 文件列表
     * @throws IOException IOException
     */
    public static List<Path> listFilesRecursiveByRegex(Path dir, String nameRegex) throws IOException {
        Objects.requireNonNull(dir);
        Objects.requireNonNull(nameRegex);
        // This is the same call as in listFilesByRegex, with the first flag set to true.
        return FileLister.listInDir(dir, OptionParam.of(dir, nameRegex, true, false, FileOption.ONLY_FILE));
    }

}
