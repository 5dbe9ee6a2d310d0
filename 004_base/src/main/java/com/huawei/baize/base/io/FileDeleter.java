/*
 * Deletes entries under a directory, choosing each one by the rules of an OptionParam. deleteInDir
 * lists only the direct children and passes each to deleteFileOrDir, which sends files to
 * tryDeleteFile and directories either to tryDeleteDir or, in recursive mode, to a tree walk. The
 * walk visits a directory's contents before the directory itself, so a directory emptied by
 * earlier deletes can then be removed too. A file is kept whenever only-empty-dir mode is set.
 */
package com.huawei.baize.base.io;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 封装目录下文件删除操作逻辑。
 *
 */
final class FileDeleter {
    private static final Logger log = LoggerFactory.getLogger(FileDeleter.class);

    private FileDeleter() {
    }

    /**
     * 删除给定目录下的文件和子目录。
     *
     * @param dir   给定的目录
     * @param option 删除的参数
     * @throws IOException IOException
     */
    static void deleteInDir(Path dir, OptionParam option) throws IOException {
        Objects.requireNonNull(dir);

        // A missing directory counts as nothing to delete, so the method returns without error.
        if (!Files.exists(dir)) {
            return;
        }

        if (!Files.isDirectory(dir)) {
            throw new IOException("[" + dir.toString() + "] not an directory");
        }

        List<Path> subList;
        // The children are collected and the stream is closed before any delete starts, so entries
        // are never removed while the listing is still open.
        try (Stream<Path> pathStream = Files.list(dir)) {
            subList = pathStream.collect(Collectors.toList());
        }
        for (Path subFileOrDir : subList) {
            deleteFileOrDir(subFileOrDir, option);
        }
    }

    /**
     * 删除一个文件或者目录。
     *
     * @param fileOrDir 待删除的内容
     * @param option    删除的参数
     * @throws IOException IOException
     */
    static void deleteFileOrDir(Path fileOrDir, OptionParam option) throws IOException {
        if (Files.isDirectory(fileOrDir)) {
            if (option.isRecursive()) {
                deleteDirRecursive(fileOrDir, option);
            } else {
                tryDeleteDir(fileOrDir, option);
            }
        } else {
            tryDeleteFile(fileOrDir, option);
        }
    }

    /**
     * 尝试删除文件。
     *
     * @param file   待删除的文件
     * @param option 删除的参数
     * @throws IOException IOException
     */
    private static void tryDeleteFile(Path file, OptionParam option) throws IOException {
        // A file is deleted in all-entries mode or when it matches. It is never deleted in
        // only-empty-dir mode, so ONLY_EMPTY_DIR alone keeps every file.
        if ((option.isAllFileAndDir() || option.match(file)) && !option.isOnlyEmptyDir()) {
            Files.delete(file);
        }
    }

    /**
     * 尝试删除目录。
     *
     * <p>判断业务逻辑，决定是否真的去删除它。</p>
     *
     * @param dir    待删除的目录
     * @param option 删除的参数
     * @throws IOException IOException
     */
    private static void tryDeleteDir(Path dir, OptionParam option) throws IOException {
        if (option.isAllFileAndDir() || option.match(dir)) {
            // Emptiness is checked at this moment. In a recursive walk the children have already
            // been handled, so a directory whose files were all deleted counts as empty.
            if (option.isOnlyEmptyDir()) {
                if (PathUtils.isDirEmpty(dir)) {
                    Files.delete(dir);
                }
            } else if (!option.isOnlyFile()) {
                // Files.delete throws DirectoryNotEmptyException if any child was kept, and that
                // exception reaches the caller.
                Files.delete(dir);
            }
        }
    }

    /**
     * 递归删除目录下所有的文件和子目录。
     *
     * @param fileOrDir 待删除的内容
     * @param option    删除的参数
     * @throws IOException IOException
     */
    private static void deleteDirRecursive(Path fileOrDir, OptionParam option) throws IOException {
        if (!Files.exists(fileOrDir)) {
            return;
        }

        // The walk includes fileOrDir itself. Its postVisitDirectory call comes last, after every
        // entry inside it.
        Files.walkFileTree(fileOrDir, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                tryDeleteFile(file, option);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                // If reading a directory fails, rethrowing stops the whole walk and passes the
                // error to the caller.
                if (exc == null) {
                    tryDeleteDir(dir, option);
                    return FileVisitResult.CONTINUE;
                } else {
                    // directory iteration failed
                    throw exc;
                }
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) {
                // An entry whose attributes cannot be read is skipped, and the walk goes on with
                // its siblings.
                return FileVisitResult.SKIP_SUBTREE;
            }
        });
    }
}
