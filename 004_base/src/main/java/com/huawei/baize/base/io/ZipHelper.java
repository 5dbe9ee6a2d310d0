/*
 * Writes files and directory trees into a ZipOutputStream and validates source and target paths.
 * doZip recurses through directories and names each file entry by the chain of names from the
 * first sourceFile down, joined with "/". Only files become entries, so empty directories are left
 * out. checkFileExist is also used by UnzipHelper before it opens an archive.
 */
package com.huawei.baize.base.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

final class ZipHelper {

    private static final String PATH_SEPARATOR = "/";

    private static final int ZIP_FILE_BYTE_LEN = 1024;

    private ZipHelper() {
    }

    /**
     * Pass an empty or null parentPath at the top level so the first name has no leading
     * separator; for example, directory "docs" holding "a.txt" yields entry "docs/a.txt".
     */
    static void doZip(File sourceFile, ZipOutputStream zos, String parentPath) throws IOException {

        // 原始路径为空的时候则获取其名称，
        // 设立压缩文件的原始路径: 如果父文件为空时 则新增文件名称，否则在父文件路径上再加上文件名称（父文件夹）
        String path = StringUtils.isEmpty(parentPath) ? sourceFile.getName()
            : parentPath + PATH_SEPARATOR + sourceFile.getName();
        if (sourceFile.isDirectory()) {
            File[] childList = sourceFile.listFiles();
            if (ArrayUtils.isNotEmpty(childList)) {
                // 如果当前文件是一个文件夹且该文件夹下有文件, 则将当前子项文件递归压缩到当前父文件路径
                for (File item : childList) {
                    doZip(item, zos, path);
                }
            }
        } else {
            ZipEntry entry = new ZipEntry(path);
            zos.putNextEntry(entry);

            try (InputStream in = Files.newInputStream(Paths.get(sourceFile.getPath()))) {
                byte[] buffer = new byte[ZIP_FILE_BYTE_LEN];
                int len = in.read(buffer);
                while (len > 0) {
                    zos.write(buffer, 0, len);
                    len = in.read(buffer);
                }
            }
        }
        // For a file, this closes the entry opened above once all its bytes are written.
        zos.flush();
        zos.closeEntry();
    }

    /**
     * Requires every source path to exist. It rejects a zip path whose parent directory string
     * exactly equals one of the source paths as given, so "dir" matches "dir/x.zip" but "dir/"
     * does not.
     */
    static void checkFile(List<String> srcPaths, String zipFilePath) throws IOException {
        // 校验源文件的路径是否存在
        for (String path : srcPaths) {
            checkFileExist(path);

            // 压缩文件路径不能直接位于源文件夹下
            Path parent = Paths.get(zipFilePath).getParent();
            if (parent != null && StringUtils.equals(path, parent.toString())) {
                throw new ZipException("ZipFilePath must not be the child directory of srcPath.");
            }
        }
    }

    static void checkFileExist(String path) throws FileNotFoundException {
        // NOFOLLOW_LINKS makes a symbolic link count as existing even when its target does not.
        if (!Files.exists(Paths.get(path), LinkOption.NOFOLLOW_LINKS)) {
            throw new FileNotFoundException("File doesn't exist.");
        }
    }
}
