package com.huawei.baize.base.io;

import com.huawei.baize.base.common.Conditions;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.zip.ZipOutputStream;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Zip and unzip utilities.
 *
 */
public final class ZipUtils {
    private static final String ZIP_SUFFIX = ".zip";

    private static final String SOURCE_PATH_TIP = "Source file path must not be null.";

    private static final String ZIP_PATH_TIP = "Zip file path must not be null.";

    private static final String SOURCE_PATH_LIST_TIP = "Source file path list must not be empty.";

    private ZipUtils() {
    }

    /**
     * zip a file.
     *
     * @param filePath source file path
     * @param zipFilePath zip file path
     * @param ifDeleteSrc if delete the source file
     * @throws IOException e
     */
    public static void zip(String filePath, String zipFilePath, boolean ifDeleteSrc) throws IOException {
        // A null filePath would otherwise enter the list as an element, and a one-element list
        // passes the list overload's emptiness check.
        Objects.requireNonNull(filePath, SOURCE_PATH_TIP);
        Objects.requireNonNull(zipFilePath, ZIP_PATH_TIP);

        List<String> pathList = new ArrayList<>();
        pathList.add(filePath);
        zip(pathList, zipFilePath, ifDeleteSrc);
    }

    /**
     * zip a file.
     *
     * @param filePath source file path
     * @param zipFilePath zip file path
     * @param ifDeleteSrc if delete the source file
     * @throws IOException e
     */
    public static void zip(Path filePath, Path zipFilePath, boolean ifDeleteSrc) throws IOException {
        Objects.requireNonNull(filePath, SOURCE_PATH_TIP);
        Objects.requireNonNull(zipFilePath, ZIP_PATH_TIP);

        String srcPath = filePath.toString();
        String zipPath = zipFilePath.toString();
        zip(srcPath, zipPath, ifDeleteSrc);
    }

    /**
     * zip a file list to one file.
     *
     * @param srcPaths source file path list
     * @param zipFilePath zip file path
     * @param ifDeleteSrc if delete the source file
     * @throws IOException e
     */
    public static void zip(List<String> srcPaths, String zipFilePath, boolean ifDeleteSrc) throws IOException {
        Conditions.requireArgument(CollectionUtils.isNotEmpty(srcPaths), SOURCE_PATH_LIST_TIP);
        Objects.requireNonNull(zipFilePath, ZIP_PATH_TIP);

        // Validation runs before the archive file is created, so an exception here leaves no new
        // zip file on disk.
        ZipHelper.checkFile(srcPaths, zipFilePath);

        //创建zip包
        try (OutputStream os = Files.newOutputStream(FileUtils.createFile(zipFilePath));
            ZipOutputStream zos = new ZipOutputStream(os)) {
            for (String item : srcPaths) {
                File srcFile = new File(item);
                // Each source is passed with an empty entry prefix, and sources are written in
                // list order.
                ZipHelper.doZip(srcFile, zos, "");
            }
            // finish() completes the archive while the streams are still open. The
            // try-with-resources then closes zos before os.
            zos.finish();
        }

        // Sources are deleted only after the archive has been written and closed. An exception
        // while zipping skips the deletion.
        if (!ifDeleteSrc) {
            return;
        }

        // 删除原始文件
        FileUtils.deleteRecursiveBatch(srcPaths);
    }

    /**
     * zip a file list to one file.
     *
     * @param srcPaths source file path list
     * @param zipFilePath zip file path
     * @param ifDeleteSrc if delete the source file
     * @throws IOException e
     */
    public static void zip(List<Path> srcPaths, Path zipFilePath, boolean ifDeleteSrc) throws IOException {
        Conditions.requireArgument(!CollectionUtils.isEmpty(srcPaths), SOURCE_PATH_LIST_TIP);
        Objects.requireNonNull(zipFilePath, ZIP_PATH_TIP);

        List<String> pathList = new ArrayList<>();
        for (Path path : srcPaths) {
            pathList.add(path.toString());
        }

        String zipPath = zipFilePath.toString();
        zip(pathList, zipPath, ifDeleteSrc);
    }

    /**
     * zip file(s) in the directory without the root direcotry.
     *
     * @param filePath source file path
     * @param zipFilePath zip file path
     * @param ifDeleteSrc if delete the source file
     * @throws IOException e
     */
    public static void zipFiles(String filePath, String zipFilePath, boolean ifDeleteSrc) throws IOException {
        Objects.requireNonNull(filePath, SOURCE_PATH_TIP);
        Objects.requireNonNull(zipFilePath, ZIP_PATH_TIP);

        List<String> pathList = new ArrayList<>();
        File file = new File(filePath);
        // A plain file is zipped as-is. A directory contributes only its direct children, so the
        // directory itself is not an entry. A missing path returns without creating any archive.
        if (file.exists() && file.isFile()) {
            pathList.add(filePath);
        } else if (file.exists() && file.isDirectory()) {
            File[] subFiles = file.listFiles();
            // listFiles returns null when the directory cannot be read. An empty or unreadable
            // directory leaves pathList empty, and the list overload then rejects it with
            // SOURCE_PATH_LIST_TIP.
            if (subFiles != null && subFiles.length != 0) {
                for (File subFile : subFiles) {
                    pathList.add(subFile.toPath().toString());
                }
            }
        } else {
            return;
        }
        // zip file(s)
        zip(pathList, zipFilePath, false);

        if (ifDeleteSrc) {
            //delete
            FileUtils.deleteRecursive(Paths.get(filePath));
        }
    }

    /**
     * Add specify file to zip file.
     * @param addedFile file to be added
     * @param zipFile zip file
     * @return if file added to zip
     */
    public static boolean addFileToZipFile(String addedFile, String zipFile) {
        return addFileToZipFile(addedFile, zipFile, UnzipOption.builder().build());
    }

    /**
     * Add specify file to zip file.
     * @param addedFile file to be added
     * @param zipFile zip file
     * @param option unzip option
     * @return if file added to zip
     */
    public static boolean addFileToZipFile(String addedFile, String zipFile, UnzipOption option) {
        // The last ".zip" splits off the extraction folder. For example, "a/b.zip" gives "a/b" and
        // "a.zip.bak" gives "a". A name without ".zip" returns false untouched.
        int index = zipFile.lastIndexOf(ZIP_SUFFIX);
        if (index < 0) {
            return false;
        }
        String dir = zipFile.substring(0, index);
        try {
            // The steps are: unpack beside the zip, copy the file in, delete the old zip, then
            // rezip the folder's contents and delete the folder.
            List<Path> unzipped = unzip(zipFile, dir, false, option);
            try {
                org.apache.commons.io.FileUtils.copyFileToDirectory(new File(addedFile), new File(dir));
            } catch (IOException e) {
                // If the copy fails, only the unpacked entries are removed and the original zip
                // stays in place.
                for (Path path : unzipped) {
                    FileUtils.deleteRecursive(path);
                }
                return false;
            }
            // From here on the original archive no longer exists. If rezipping throws, the method
            // still returns false.
            FileUtils.deleteRecursive(Paths.get(zipFile));
            zipFiles(dir, zipFile, true);
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * unzip a zip file.
     *
     * @param zipFilePath source file path
     * @param targetPath target locate path
     * @param ifDeleteSrc if delete the source file
     * @return unzipped file list
     * @throws IOException e
     */
    public static List<Path> unzip(String zipFilePath, String targetPath, boolean ifDeleteSrc)
        throws IOException {
        return unzip(zipFilePath, targetPath, ifDeleteSrc, UnzipOption.builder().build());
    }

    /**
     * unzip a zip file.
     *
     * @param zipFilePath source file path
     * @param targetPath target locate path
     * @param ifDeleteSrc if delete the source file
     * @param option unzip option
     * @return unzipped file list
     * @throws IOException e
     */
    public static List<Path> unzip(String zipFilePath, String targetPath, boolean ifDeleteSrc,
        UnzipOption option) throws IOException {
        Objects.requireNonNull(zipFilePath, ZIP_PATH_TIP);

        // This starts empty so the catch has nothing to remove when doUnzip itself throws.
        List<Path> pathList = Collections.emptyList();
        try {
            File zipFile = new File(zipFilePath);
            pathList = UnzipHelper.doUnzip(zipFile, targetPath, option);

            // The source zip is deleted only after doUnzip has returned.
            if (ifDeleteSrc) {
                //delete
                FileUtils.deleteRecursive(Paths.get(zipFilePath));
            }

            return pathList;
        } catch (IOException e) {
            // If extraction succeeded but deleting the source failed, the extracted paths are
            // removed again before the exception is rethrown.
            if (!pathList.isEmpty()) {
                for (Path path : pathList) {
                    FileUtils.deleteRecursive(path);
                }
            }
            pathList.clear();
            throw e;
        }
    }

    /**
     * unzip a zip file.
     *
     * @param zipFilePath source file path
     * @param targetPath target locate path
     * @param ifDeleteSrc if delete the source file
     * @return unzipped file list
     * @throws IOException e
     */
    public static List<Path> unzip(Path zipFilePath, Path targetPath, boolean ifDeleteSrc)
        throws IOException {
        return unzip(zipFilePath, targetPath, ifDeleteSrc, UnzipOption.builder().build());
    }

    /**
     * unzip a zip file.
     *
     * @param zipFilePath source file path
     * @param targetPath target locate path
     * @param ifDeleteSrc if delete the source file
     * @param option unzip option
     * @return unzipped file list
     * @throws IOException e
     */
    public static List<Path> unzip(Path zipFilePath, Path targetPath, boolean ifDeleteSrc,
        UnzipOption option) throws IOException {
        Objects.requireNonNull(zipFilePath, ZIP_PATH_TIP);

        String srcPath = zipFilePath.toString();
        String filePath = targetPath.toString();
        return unzip(srcPath, filePath, ifDeleteSrc, option);
    }

    /**
     * unzip a zip file.
     *
     * @param zipFilePath source file path
     * @param targetPath target locate path
     * @param ifDeleteSrc if delete the source file
     * @return unzipped file list
     * @throws IOException e
     */
    public static List<String> unzipAndReturnStrList(String zipFilePath, String targetPath, boolean ifDeleteSrc)
            throws IOException {
        return unzipAndReturnStrList(zipFilePath, targetPath, ifDeleteSrc, UnzipOption.builder().build());
    }

    /**
     * unzip a zip file.
     *
     * @param zipFilePath source file path
     * @param targetPath target locate path
     * @param ifDeleteSrc if delete the source file
     * @param option unzip option
     * @return unzipped file list
     * @throws IOException e
     */
    public static List<String> unzipAndReturnStrList(String zipFilePath, String targetPath, boolean ifDeleteSrc,
                                                     UnzipOption option) throws IOException {
        List<Path> pathList = unzip(zipFilePath, targetPath, ifDeleteSrc, option);
        List<String> result = new ArrayList<>();

        for (Path path: pathList) {
            result.add(path.toString());
        }
        return result;
    }

    /**
     * unzip a zip file recursively.
     *
     * @param zipFilePath source file path
     * @param targetPath target locate path
     * @param ifDeleteSrc if delete the source file
     * @return unzipped file list
     * @throws IOException e
     */
    public static List<String> unzipRecursion(String zipFilePath, String targetPath, boolean ifDeleteSrc)
            throws IOException {
        return unzipRecursion(zipFilePath, targetPath, ifDeleteSrc, UnzipOption.builder().build());
    }

    /**
     * unzip a zip file recursively.
     *
     * @param zipFilePath source file path
     * @param targetPath target locate path
     * @param ifDeleteSrc if delete the source file
     * @param option unzip option
     * @return unzipped file list
     * @throws IOException e
     */
    public static List<String> unzipRecursion(String zipFilePath, String targetPath, boolean ifDeleteSrc,
                                              UnzipOption option) throws IOException {
        // pathList is handed to doUnzipRecursion and returned as is. On failure every path it
        // holds is deleted before the exception is rethrown.
        List<String> pathList = new ArrayList<>();
        UnzipHelper unzipHelper = new UnzipHelper();
        try {
            unzipHelper.doUnzipRecursion(zipFilePath, targetPath, ifDeleteSrc, pathList, option);
            return pathList;
        } catch (IOException e) {
            if (!pathList.isEmpty()) {
                for (String path : pathList) {
                    FileUtils.deleteRecursive(Paths.get(path));
                }
            }
            pathList.clear();
            throw e;
        }
    }
}
