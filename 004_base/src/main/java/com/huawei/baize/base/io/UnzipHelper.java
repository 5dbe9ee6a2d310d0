/*
 * Extracts zip archives into a target directory, enforcing the entry-count, total-size and
 * path-length limits and the entry-name charset from an UnzipOption. The static doUnzip extracts
 * one archive and returns every extracted path. doUnzipRecursion also takes each entry whose name
 * ends in .zip, after writing it out, and extracts it into a sibling directory through unzipChild.
 * Within one UnzipHelper instance the count and size fields keep running across all nested
 * archives, so the limits cover the whole tree and an instance belongs to one top-level
 * extraction. Both paths stream entry bytes through doUnzip(InputStream, ...) and create
 * directories through requireParent.
 */
package com.huawei.baize.base.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

class UnzipHelper {
    private static final int ZIP_FILE_BYTE_LEN = 1024;

    private static final String PATH_SEPARATOR = "/";

    private static final String ZIP_SUFFIX = ".zip";

    // 计数器
    private int count;

    // unzip size 计数器
    private long size;

    UnzipHelper() {
    }

    /**
     * Walks the entries of zipFilePath in archive order and writes each one under targetPath,
     * collecting non-zip file paths into pathList. Nested .zip entries are extracted after they
     * are written. When ifDeleteSrc is true, the source archive is deleted only after its ZipFile
     * is closed.
     */
    void doUnzipRecursion(final String zipFilePath, final String targetPath, boolean ifDeleteSrc,
                          List<String> pathList, UnzipOption option) throws IOException {
        Objects.requireNonNull(zipFilePath, "Zip file path must not be null.");
        Objects.requireNonNull(targetPath, "Target path must not be null.");
        final File zipFile = new File(zipFilePath);
        ZipHelper.checkFileExist(zipFile.getPath());
        try (ZipFile zipper = new ZipFile(zipFile, Charset.forName(option.getCharset()))) {
            // 读取zip文件内容
            Enumeration<? extends ZipEntry> entries = zipper.entries();
            // Entries are copied into a list so that unzipChild can get a fresh enumeration over
            // all of them for the duplicate-name count.
            List<ZipEntry> zipEntries = new ArrayList<>();
            while (entries.hasMoreElements()) {
                zipEntries.add(entries.nextElement());
            }
            for (ZipEntry entry : zipEntries) {
                // 判断当前所解压条目数是否超过最大值，超过直接抛出异常
                if (++count > option.getMaxCount()) {
                    throw new IOException();
                }

                if (PathUtils.hasRelativePath(entry.getName())) {
                    throw new IOException("forbidden the entry name has relative path.");
                }

                // 解压的path长度超过限制
                final String entryPath = targetPath + PATH_SEPARATOR + entry.getName();
                // The length includes targetPath and the separator: target "out" with entry
                // "a/b.txt" gives "out/a/b.txt", 11 characters, compared against pathLength (512
                // by default).
                if (entryPath.length() > option.getPathLength()) {
                    throw new IOException();
                }

                boolean isZipFile = entry.getName().toLowerCase(Locale.ENGLISH).endsWith(ZIP_SUFFIX);
                // The current size is copied into the parameter, and unzipForInput writes the new
                // running total back to the field.
                boolean ifBreak = unzipForInput(UnzipParam.builder().pathList(pathList).zipper(zipper).entry(entry)
                    .entryPath(entryPath).isZipFile(isZipFile).option(option).size(size).build());
                // True means the entry is a directory, so there is nothing to write or recurse
                // into.
                if (ifBreak) {
                    continue;
                }

                // The inner archive has already been written to entryPath, which unzipChild opens
                // as a zip.
                if (isZipFile) {
                    unzipChild(UnzipChildParam.builder().targetPath(targetPath).ifDeleteSrc(ifDeleteSrc)
                        .pathList(pathList).entries(Collections.enumeration(zipEntries)).entry(entry).build(), option);
                }
            }
        }
        if (ifDeleteSrc) {
            // 如果需要删除源文件，则删除源文件
            FileUtils.deleteRecursive(Paths.get(zipFilePath));
        }
    }

    /**
     * Extracts one archive without recursion and returns the path of every entry, directories
     * included. Its entry counter and byte total are local, so the limits apply to this archive
     * alone.
     */
    static List<Path> doUnzip(File zipFile, String targetPath, UnzipOption option) throws IOException {
        int counter = 0;
        long dequeSize = 0;
        Objects.requireNonNull(zipFile, "Zip file must not be null.");
        Objects.requireNonNull(targetPath, "Target path must not be null.");
        ZipHelper.checkFileExist(zipFile.getPath());
        List<Path> pathList = new ArrayList<>();
        try (ZipFile zipper = new ZipFile(zipFile, Charset.forName(option.getCharset()))) {
            // 读取zip文件内容
            Enumeration<? extends ZipEntry> entries = zipper.entries();
            while (entries.hasMoreElements()) {
                // 判断当前所解压条目数是否超过最大值，超过直接抛出异常
                if (++counter > option.getMaxCount()) {
                    throw new IOException("The number of decompressed items exceeds the limit.");
                }

                ZipEntry entry = entries.nextElement();
                if (PathUtils.hasRelativePath(entry.getName())) {
                    throw new IOException("forbidden the entry name has relative path.");
                }
                // 解压的path长度超过限制
                String entryPath = targetPath + PATH_SEPARATOR + entry.getName();
                if (entryPath.length() > option.getPathLength()) {
                    throw new IOException("The length of the entry name is too long.");
                }

                try (InputStream in = zipper.getInputStream(entry)) {
                    File file = new File(entryPath);
                    requireParent(entry, file);
                    // The path is recorded before the directory check, so directory entries appear
                    // in the result too.
                    pathList.add(Paths.get(entryPath));
                    if (file.isDirectory()) {
                        continue;
                    }
                    // The running byte total is passed through each call, so maxSize caps the sum
                    // over all entries rather than each file.
                    dequeSize = doUnzip(in, entryPath, option, dequeSize);
                }
            }
        }
        return pathList;
    }

    /**
     * Copies in to filePath in 1024-byte chunks and returns size plus the bytes written, where
     * size is the total already extracted before this file.
     */
    static long doUnzip(InputStream in, String filePath, UnzipOption option, long size) throws IOException {
        long tempSize = 0;
        try (OutputStream os = Files.newOutputStream(Paths.get(filePath))) {
            byte[] buffer = new byte[ZIP_FILE_BYTE_LEN];
            int len = in.read(buffer);
            while (len > 0) {
                tempSize += len;
                // The check runs before the chunk is written: with maxSize 4294967296 and size
                // 4294966500, a first 1024-byte read gives 4294967524 and throws before anything
                // is written.
                if (size + tempSize > option.getMaxSize()) {
                    // 总解压大于最大值限制
                    throw new IOException("The total size of decompressed files exceeds the upper limit.");
                }
                os.write(buffer, 0, len);
                len = in.read(buffer);
            }
        }
        return size + tempSize;
    }

    /**
     * Names the extraction directory after the inner archive, appending (n) when other entries
     * already match that name, then recurses on the extracted archive.
     */
    private void unzipChild(UnzipChildParam param, UnzipOption option) throws IOException {
        String targetPath = param.targetPath;
        boolean ifDeleteSrc = param.ifDeleteSrc;
        List<String> pathList = param.pathList;
        Enumeration<? extends ZipEntry> entries = param.entries;
        ZipEntry entry = param.entry;

        String entryFilePath = targetPath + PATH_SEPARATOR + entry.getName();

        String newUnZipDir = targetPath + PATH_SEPARATOR +
            entry.getName().toLowerCase(Locale.ENGLISH).replace(ZIP_SUFFIX, "");
        int equalNameInEntries = getEqualZipNameCount(entries, entry.getName());
        // For example, where File.separator is "/" and the archive also holds a "data/" directory
        // entry, the count is 1 and the target becomes "out/data(1)".
        if (equalNameInEntries > 0) {
            newUnZipDir += "(" + equalNameInEntries + ")";
        }
        // 递归解压内层压缩包
        doUnzipRecursion(entryFilePath, newUnZipDir, ifDeleteSrc, pathList, option);
    }

    /**
     * Makes sure the parent directories exist, writes a file entry and stores the new running byte
     * total in size. Only entries not ending in .zip are added to pathList. Returns true for
     * directories so the caller skips them.
     */
    private boolean unzipForInput(UnzipParam param) throws IOException {
        ZipEntry entry = param.entry;
        try (InputStream in = param.zipper.getInputStream(entry)) {
            String entryPath = param.entryPath;
            File file = new File(entryPath);
            requireParent(entry, file);
            if (file.isDirectory()) {
                return true;
            }

            UnzipOption option = param.option;
            long tempSize = param.size;
            size = doUnzip(in, entryPath, option, tempSize);
            boolean isZipFile = param.isZipFile;
            if (!isZipFile) {
                List<String> pathList = param.pathList;
                pathList.add(entryPath);
            }
        }
        return false;
    }

    /**
     * Counts entries whose NFKC-normalized name equals entryName minus ".zip", ignoring case,
     * either bare or followed by File.separator. It consumes the enumeration it is given.
     */
    private static int getEqualZipNameCount(Enumeration<? extends ZipEntry> entries, String entryName) {
        int counter = 0;
        String innerFileName = "";

        String name = entryName.toLowerCase(Locale.ENGLISH).replace(ZIP_SUFFIX, "");
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            // 对文件名进行unicode编码的规范处理，避免因编码问题造成转换失败。
            innerFileName = Normalizer.normalize(entry.getName(), Normalizer.Form.NFKC);
            if (innerFileName.endsWith(File.separator)
                && StringUtils.equalsIgnoreCase(innerFileName, name + File.separator)) {
                counter++;
                continue;
            } else {
                if (StringUtils.equalsIgnoreCase(name, innerFileName)) {
                    counter++;
                }
            }
        }
        return counter;
    }

    /**
     * Creates the directory itself for a directory entry, or the missing parent directories for a
     * file entry. Returns the mkdirs result, or true when nothing needed creating.
     */
    private static boolean requireParent(ZipEntry entry, File file) {
        if (!file.exists()) {
            // 这个文件不存在
            if (entry.isDirectory()) {
                // 文件夹
                return file.mkdirs();
            } else {
                // 文件，需要创建他的父文件夹
                File parentFile = file.getParentFile();
                if (parentFile != null && !parentFile.exists()) {
                    return parentFile.mkdirs();
                }
            }
        }
        return true;
    }

    /**
     * Carries unzipForInput's arguments; size is the running byte total at the time the builder
     * ran.
     */
    @Getter
    @Setter
    @Builder
    static class UnzipParam {
        List<String> pathList;
        ZipFile zipper;
        ZipEntry entry;
        String entryPath;
        UnzipOption option;
        long size;
        boolean isZipFile;
    }

    /**
     * Carries unzipChild's arguments; entries enumerates the enclosing archive's entries for the
     * duplicate-name count.
     */
    @Getter
    @Setter
    @Builder
    static class UnzipChildParam {
        String targetPath;
        boolean ifDeleteSrc;
        List<String> pathList;
        Enumeration<? extends ZipEntry> entries;
        ZipEntry entry;
    }
}
