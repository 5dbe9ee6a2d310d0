/*
 * Lists the entries under a directory that pass the rules of an OptionParam, without changing the
 * file system. listInDir reads the direct children. In all-entries, non-recursive mode it returns
 * them as they are. Otherwise it sends each child through listFileOrDir into one ArrayList that
 * every helper appends to. Recursive mode walks each subdirectory and adds a directory only after
 * its contents, so for a/x.txt with both entries qualifying the buffer ends [a/x.txt, a].
 */
package com.huawei.baize.base.io;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 封装目录下列举文件操作的逻辑。
 *
 */
final class FileLister {
    private static final Logger log = LoggerFactory.getLogger(FileLister.class);

    private FileLister() {
    }

    /**
     * 列举给定的目录下的文件和子目录。
     *
     * @param dir   给定的目录
     * @param option 列举的条件
     * @return 文件和子目录列表
     * @throws IOException IOException
     */
    static List<Path> listInDir(Path dir, OptionParam option) throws IOException {
        Objects.requireNonNull(dir);

        // A missing directory gives an empty list rather than an exception.
        if (!Files.exists(dir)) {
            return Collections.emptyList();
        }
        // A path that exists but is not a directory is rejected, so callers can tell it apart from
        // a missing one.
        if (!Files.isDirectory(dir)) {
            throw new IOException("[" + dir.toString() + "] not an directory");
        }

        List<Path> subList;
        // try-with-resources closes the directory stream. Files.list reads one level only.
        try (Stream<Path> pathStream = Files.list(dir)) {
            subList = pathStream.collect(Collectors.toList());
        }

        // When every direct child qualifies and there is no descent, the per-entry checks are
        // skipped and the raw listing is returned.
        if (option.isAllFileAndDir() && !option.isRecursive()) {
            return subList;
        }

        // This buffer is shared by all children and by the tree walks. Its order follows the
        // listing order, then the walk order inside each child.
        ArrayList<Path> fileBuffer = new ArrayList<>();
        for (Path subFileOrDir : subList) {
            listFileOrDir(subFileOrDir, option, fileBuffer);
        }
        return fileBuffer;
    }

    /**
     * 列举满足条件的文件和目录。
     *
     * @param fileOrDir   待列举的文件或者目录
     * @param option     列举的条件
     * @param fileBuffer 文件存放列表
     * @throws IOException IOException
     */
    private static void listFileOrDir(Path fileOrDir, OptionParam option,
        Collection<Path> fileBuffer) throws IOException {
        if (Files.isDirectory(fileOrDir)) {
            if (option.isRecursive()) {
                listDirRecursive(fileOrDir, option, fileBuffer);
            } else {
                tryListDir(fileOrDir, option, fileBuffer);
            }
        } else {
            tryListFile(fileOrDir, option, fileBuffer);
        }
    }

    /**
     * 如果文件满足条件就加入列表。
     *
     * @param file   待列举的文件
     * @param option 列举的条件
     * @param fileBuffer 存放列举到的文件
     */
    private static void tryListFile(Path file, OptionParam option, Collection<Path> fileBuffer) {
        // A file is added in all-entries mode or when it matches, but never in only-empty-dir
        // mode.
        if ((option.isAllFileAndDir() || option.match(file)) && !option.isOnlyEmptyDir()) {
            fileBuffer.add(file);
        }
    }

    /**
     * 如果目录满足条件就加入列表。
     *
     * @param dir   待列举的目录
     * @param option 列举的条件
     * @param fileBuffer 存放列举到的目录
     * @throws IOException IOException
     */
    private static void tryListDir(Path dir, OptionParam option, Collection<Path> fileBuffer) throws IOException {
        if (option.isAllFileAndDir() || option.match(dir)) {
            // In only-empty-dir mode a directory is added only if it is empty now. Listing deletes
            // nothing, so a directory that holds only files does not count.
            if (option.isOnlyEmptyDir()) {
                if (PathUtils.isDirEmpty(dir)) {
                    fileBuffer.add(dir);
                }
            } else if (!option.isOnlyFile()) {
                fileBuffer.add(dir);
            }
        }
    }

    /**
     * 递归列举目录下面满足条件的文件或者目录。
     *
     * @param fileOrDir   目录
     * @param option     列举的条件
     * @param fileBuffer 存放列举到的文件或目录
     * @throws IOException IOException
     */
    private static void listDirRecursive(Path fileOrDir, OptionParam option, Collection<Path> fileBuffer)
            throws IOException {
        if (!Files.exists(fileOrDir)) {
            return;
        }

        // postVisitDirectory also runs for fileOrDir itself, so the root of each walk is checked
        // after everything beneath it.
        Files.walkFileTree(fileOrDir, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                tryListFile(file, option, fileBuffer);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                // A failed directory read ends the listing with this exception, and the partly
                // filled buffer is never returned.
                if (exc == null) {
                    tryListDir(dir, option, fileBuffer);
                    return FileVisitResult.CONTINUE;
                } else {
                    // directory iteration failed
                    throw exc;
                }
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) {
                // An entry whose attributes cannot be read is left out, and the walk goes on.
                return FileVisitResult.SKIP_SUBTREE;
            }
        });
    }
}
