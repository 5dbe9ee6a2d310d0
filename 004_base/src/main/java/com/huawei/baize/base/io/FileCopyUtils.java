package com.huawei.baize.base.io;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Objects;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File copy utils.
 *
 */
public final class FileCopyUtils {
    private static final Logger log = LoggerFactory.getLogger(FileCopyUtils.class);

    private FileCopyUtils() {
    }

    /**
     * Copies all the files recursively from source directory to destination.
     * It will create the destination directory if it does not exist.
     * When the destination directory cannot be created, it throws
     * IOException. If exceptions are thrown while copying, throws
     * IOException.
     *
     * @param srcDir     The source dir to copy.
     * @param dstDir     The destination dir.
     * @param overwrite Indicates whether to overwrite the destination file if exists.
     * @throws IOException If copying failed.
     */
    public static void copyDirRecursive(Path srcDir, Path dstDir, boolean overwrite) throws IOException {
        Objects.requireNonNull(srcDir);
        Objects.requireNonNull(dstDir);

        if (overwrite) {
            copyDir(srcDir, dstDir, OptionParam.of(srcDir,
                    "**/*", FileOption.COPY_OVERWRITE));
        } else {
            copyDir(srcDir, dstDir, OptionParam.of(srcDir, "**/*"));
        }
    }

    /**
     * The wildcard version.
     *
     * @param srcDir       The source dir.
     * @param dstDir       The destination dir.
     * @param nameWildcard The wildcard for the name, the format is similar to shell.
     * @param overwrite   If an already existing file should be overwritten.
     * @throws IOException If copying failed.
     */
    public static void copyDirRecursive(Path srcDir, Path dstDir, String nameWildcard,
            boolean overwrite) throws IOException {
        Objects.requireNonNull(srcDir);
        Objects.requireNonNull(dstDir);

        if (overwrite) {
            copyDir(srcDir, dstDir, OptionParam.of(srcDir,
                    WildcardUtils.concatWildcard("**/", nameWildcard), FileOption.COPY_OVERWRITE));
        } else {
            copyDir(srcDir, dstDir, OptionParam.of(srcDir, WildcardUtils.concatWildcard("**/", nameWildcard)));
        }
    }

    /**
     * Copies from source directory to destination directory. Only the files which pass the
     * filter will be copied.
     *
     * @param srcDir    The source dir to copy.
     * @param dstDir    The destination dir.
     * @param filter    The filter to choose which files should be copied.
     * @param overwrite Indicates whether to overwrite the destination file if exists.
     * @throws IOException If copying failed.
     */
    public static void copyDirRecursive(Path srcDir, Path dstDir, Predicate<Path> filter,
            boolean overwrite) throws IOException {
        Objects.requireNonNull(srcDir);
        Objects.requireNonNull(dstDir);

        if (overwrite) {
            copyDir(srcDir, dstDir, OptionParam.of(srcDir, filter, FileOption.COPY_OVERWRITE));
        } else {
            copyDir(srcDir, dstDir, OptionParam.of(srcDir, filter));
        }
    }

    /**
     * Copies the content of file to another file.
     * @param srcFile The file to be copied
     * @param dstFile The destination file.
     * @param override Indicates if the destination file should overwritten.
     * @throws IOException Copy error.
     */
    public static void copyFile(Path srcFile, Path dstFile, boolean override) throws IOException {
        // A single-file copy skips the filters and checks in checkValid and makeCopyTarget.
        copySingleFile(srcFile, dstFile, OptionParam.builder().overwrite(override).build());
    }

    /**
     * Copy all the files recursively from source directory to destination.
     * @param srcDir The source directory.
     * @param dstDir The destination directory.
     * @param option The options.
     * @throws IOException If copying failed.
     */
    static void copyDir(Path srcDir, Path dstDir, OptionParam option) throws IOException {
        // makeCopyTarget compares and slices absolute path strings by prefix length, so both roots
        // must be made absolute the same way.
        final String srcDirStr = srcDir.toAbsolutePath().toString();
        final String dstDirStr = dstDir.toAbsolutePath().toString();

        // A directory is handled in postVisitDirectory, after its contents.
        Files.walkFileTree(srcDir, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                final Path dstFileItem = makeCopyTarget(file, srcDirStr, dstDirStr, option);
                if (dstFileItem != null) {
                    copySingleFile(file, dstFileItem, option);
                }

                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                // A directory failure is rethrown and ends the walk; files copied before it stay
                // in place.
                if (exc == null) {
                    final Path dstDirItem = makeCopyTarget(dir, srcDirStr, dstDirStr, option);
                    if (dstDirItem != null) {
                        // Files.copy on a directory creates an empty directory, not its contents.
                        // Because existing target directories are skipped, this only creates
                        // directories that are missing, such as empty ones.
                        copySingleFile(dir, dstDirItem, option);
                    }

                    return FileVisitResult.CONTINUE;
                } else {
                    throw exc;
                }
            }
        });
    }

    private static boolean checkValid(Path curFile,
            String srcDirStr, OptionParam option) {
        final String curFileStr = curFile.toAbsolutePath().toString();
        //skip self
        if (curFileStr.equals(srcDirStr)) {
            return false;
        }

        //user filter
        Predicate<Path> userFilter = option.getUserFilter();
        // Checks run in order: user filter, then the pattern (unless all entries are selected),
        // then the directory exclusion for files-only copies.
        if (userFilter != null && !userFilter.test(curFile)) {
            return false;
        }

        //match option
        if (!option.isAllFileAndDir() && !option.match(curFile)) {
            return false;
        }

        //is dir
        if (option.isOnlyFile() && Files.isDirectory(curFile)) {
            return false;
        }

        return true;
    }

    private static Path makeCopyTarget(Path curFile, String srcDirStr, String dstDirStr,
            OptionParam option) {
        //check invalid
        if (!checkValid(curFile, srcDirStr, option)) {
            return null;
        }

        // Keeps everything after the srcDir prefix, including the leading separator. Example:
        // srcDir /a/src, file /a/src/x/y.txt, dstDir /b gives /b/x/y.txt.
        final String dstFilePart = StringUtils.substring(curFile.toAbsolutePath().toString(), srcDirStr.length());
        final Path dstFileFullPath = Paths.get(dstDirStr, dstFilePart);

        //the file already exists or a directory
        if ((Files.exists(dstFileFullPath) && !option.isOverwrite()) || Files.isDirectory(dstFileFullPath)) {
            return null;
        }

        return dstFileFullPath;
    }

    private static void copySingleFile(Path file, Path dstFile, OptionParam option) throws IOException {
        // A target with no parent, such as a filesystem root, cannot be written to.
        if (dstFile.getParent() == null) {
            throw new FileNotFoundException("Can not introduce parent dir.");
        }
        // Creates missing parents so a file can be copied before postVisitDirectory reaches its
        // directory.
        if (!Files.exists(dstFile.getParent())) {
            Files.createDirectories(dstFile.getParent());
        }

        // Without REPLACE_EXISTING, Files.copy throws FileAlreadyExistsException if the target
        // exists.
        Files.copy(file, dstFile, option.isOverwrite() ?
                new CopyOption[]{StandardCopyOption.REPLACE_EXISTING} : new CopyOption[0]);
    }
}
