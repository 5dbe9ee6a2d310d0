/*
 * Static checks that an extraction routine calls per archive and per entry, each throwing
 * CompressValidatorException whose message names the failed rule. Count and size limits are
 * skipped when the limit is zero or negative. checkFileSizeWithSpecSuffix applies per-suffix
 * limits and reports whether any suffix matched, so a caller can fall back to the general limit
 * otherwise. checkFilePath rejects entries that escape the target folder after canonicalisation,
 * contain configured forbidden characters or exceed the path length limit. checkFilePathValidation
 * vets the extraction folder and creates it. The methods share no state.
 */
package com.huawei.baize.security.misc.compress;

import com.huawei.baize.base.io.FileUtils;
import com.huawei.baize.security.misc.compress.entity.SpecFileEntity;
import com.huawei.baize.security.misc.compress.entity.ZipSecureCfg;
import com.huawei.baize.security.misc.io.FileSecUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;

/**
 * <解压公共函数>
 */
public final class DeCompressValidator {
    private DeCompressValidator() {
    }

    /**
     * <压缩文件包中的文件数量校验>
     *
     * @param fileCount 文件数量
     * @param maxCount  最大允许文件数量，不大于0时不校验
     * @throws CompressValidatorException 文件数量超过最大数量时抛出异常
     */
    public static void checkFileCount(long fileCount, long maxCount) throws CompressValidatorException {
        // Equality passes: maxCount 100 accepts a count of 100 and rejects 101, and maxCount 0
        // accepts any count.
        if (maxCount > 0 && fileCount > maxCount) {
            throw new CompressValidatorException(CompressValidatorException.ERROR_ZIP_COUNT);
        }
    }

    /**
     * <文件解压后，文件大小校验>
     *
     * @param fileSize 文件大小
     * @param maxSize  最大允许文件大小
     * @throws CompressValidatorException 文件大小超过最大大小时抛出异常
     */
    public static void checkFileSize(long fileSize, long maxSize) throws CompressValidatorException {
        // Same rule as the count check: a size equal to the limit passes, and a non-positive
        // maxSize disables the check.
        if (maxSize > 0 && fileSize > maxSize) {
            throw new CompressValidatorException(CompressValidatorException.ERROR_ZIP_SIZE);
        }
    }

    /**
     * <文件解压后，文件特殊后缀的文件大小校验>
     *
     * @param singleFiles 特殊后缀文件配置
     * @param fileSize    文件大小
     * @param fileName    文件名称
     * @return 文件名称是否匹配特殊后缀
     * @throws CompressValidatorException 文件大小超过特殊后缀的最大大小时抛出异常
     */
    public static boolean checkFileSizeWithSpecSuffix(List<SpecFileEntity> singleFiles, long fileSize, String fileName) throws CompressValidatorException {
        // With no special suffixes configured, false tells the caller to apply its general size
        // limit.
        if (CollectionUtils.isEmpty(singleFiles)) {
            return false;
        }
        boolean isSpecSuffix = false;
        for (SpecFileEntity singleFile : singleFiles) {
            // The name is lower-cased before comparing, so a configured suffix .txt matches
            // report.TXT, while a suffix .TXT never matches.
            if (fileName.toLowerCase(Locale.ROOT).endsWith(singleFile.getSuffix())) {
                isSpecSuffix = true;
                // Every matching suffix's limit is applied, so when two configured suffixes match,
                // the smaller limit decides.
                checkFileSize(fileSize, singleFile.getSpecMaxFileSize());
            }
        }
        return isSpecSuffix;
    }

    /**
     * <文件解压后，文件后缀校验>
     *
     * @param fileTypes 允许的文件后缀
     * @param fileName  文件名称
     * @throws CompressValidatorException 文件后缀不在允许列表内时抛出异常
     */
    public static void checkFileTypes(String fileTypes, String fileName) throws CompressValidatorException {
        // An empty allow list disables the type check.
        if (SecureFileUtils.isEmpty(fileTypes)) {
            return;
        }

        String fileExt = SecureFileUtils.getFileExt(fileName);
        // Types are compared exactly after splitting on commas, so case and spaces in the list
        // matter; when getFileExt returns an empty string, the list entry null stands for it.
        if (Arrays.stream(fileTypes.split(",")).noneMatch(fileType -> (fileType.equals("".equals(fileExt) ? "null" : fileExt)))) {
            throw new CompressValidatorException(CompressValidatorException.ERROR_FILETYPE);
        }
    }

    /**
     * <文件解压后，文件路径校验>
     *
     * @param targetDir 解压设置保存路径
     * @param newFile   解压后的文件对象
     * @param cfg       压缩文件安全配置
     * @throws IOException                解压过程中的IO异常需要抛出
     * @throws CompressValidatorException 文件路径校验失败时抛出异常
     * @description 一些压缩文件包中包含可执行文件通过../方式解压到其他系统文件目录下，需要防止此问题
     */
    public static void checkFilePath(File targetDir, File newFile, ZipSecureCfg cfg) throws IOException, CompressValidatorException {
        // Canonicalising resolves .. segments and symbolic links before the prefix test, so an
        // entry named ../../etc/x under target /data/out resolves to /etc/x and is rejected.
        String filePath = newFile.getCanonicalPath();
        // Path.startsWith compares whole name elements, so /data/output is not treated as inside
        // /data/out.
        if (!new File(filePath).toPath().startsWith(targetDir.getCanonicalFile().toPath())) {
            throw new CompressValidatorException(CompressValidatorException.ERROR_FILEPATH);
        }

        // A missing forbidden-character list is treated as a configuration error, not as no
        // restriction.
        if (SecureFileUtils.isEmpty(cfg.getInvalidFileNameChars())) {
            throw new CompressValidatorException(CompressValidatorException.ERROR_PARAM);
        }

        String[] invalidFileNameChars = cfg.getInvalidFileNameChars().split(",");
        // 检查文件名称时防止文件名称中出现特殊字符
        if (Arrays.stream(invalidFileNameChars).anyMatch(newFile.getName()::contains)) {
            throw new CompressValidatorException(CompressValidatorException.ERROR_ZIP_FILENAME);
        }

        // 文件路径过长时直接拒绝解压
        if (filePath.length() > cfg.getMaxFilePathLength()) {
            throw new CompressValidatorException(CompressValidatorException.ERROR_ZIP_FILENAME);
        }
    }

    /**
     * <文件解压路径校验>
     *
     * @param targetPath       目标路径
     * @param tempFolders      临时文件夹路径
     * @param isTrustListCheck 是否校验目标路径在临时文件夹内
     * @throws CompressValidatorException 路径校验失败时抛出异常
     * @description zip文件解压的路径需要在指定目录范围内
     */
    public static void checkFilePathValidation(final String targetPath, final String tempFolders,
                                               boolean isTrustListCheck) throws CompressValidatorException {
        // 校验路径中是否存在特殊字符
        if (!FileSecUtils.checkPath(targetPath)) {
            throw new CompressValidatorException(CompressValidatorException.ERROR_DIR);
        }

        // Starts true, so the folder restriction applies only when requested and a folder list is
        // configured; otherwise any location passes.
        boolean inTempFolder = true;
        if (isTrustListCheck && !SecureFileUtils.isEmpty(tempFolders)) {
            // The target passes if SecureFileUtils.checkPath accepts it against any one folder
            // from the comma-separated list.
            inTempFolder = Arrays.stream(tempFolders.split(",")).anyMatch(tempFolder -> SecureFileUtils.checkPath(targetPath, tempFolder));
        }

        if (!inTempFolder) {
            throw new CompressValidatorException(CompressValidatorException.ERROR_DIR);
        }

        Path targetDir = FileSecUtils.getPath(targetPath);
        // The folder is created only after every check passes; an IOException during creation is
        // wrapped, so callers see a single exception type.
        if (!Files.exists(targetDir)) {
            try {
                FileUtils.createDir(targetDir);
            } catch (IOException ex) {
                throw new CompressValidatorException(ex);
            }
        }
    }
}
