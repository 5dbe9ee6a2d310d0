/*
 * Builds and unpacks 7z archives with Apache Commons Compress, under limits taken from a named
 * ZipSecureCfg. Compression resolves the config, checks free space in the target's directory, and
 * walks each source recursively through doCompress into one SevenZOutputFile, optionally deleting
 * the sources afterwards. Decompression first validates the archive path, the target folder and
 * its free space. It then streams every entry through doDeCompress and doWriteEntity, which
 * enforce the entry-count, per-file and total size limits while writing. checkZipFile applies the
 * same limits without writing anything, and the running totals pass between helpers as arguments.
 */
package com.huawei.baize.security.misc.compress;

import com.huawei.baize.base.common.Conditions;
import com.huawei.baize.base.io.FileUtils;
import com.huawei.baize.security.misc.compress.entity.ZipSecureCfg;
import com.huawei.baize.security.misc.io.FileSecUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Desc: 7Z 压缩工具类
 * 
*/
public final class SevenZUtils
{
    /**
     * 7zip 后缀名
     */
    private static final String SUFFIX_7Z = ".7z";

    /**
     * Chunk size for every copy loop. Size limits are checked once per chunk, so a breach is
     * caught at the read that crosses it.
     */
    private static final int BUFFER = 2048;

    private static final Logger LOG = LoggerFactory.getLogger(SevenZUtils.class);

    private SevenZUtils()
    {
        // utility class no used
    }

    /**
     * 压缩文件
     *
     * @param sourceFile 待压缩文件所在路径, 可以是单个文件或者一个文件夹
     * @param targetFile 压缩文件的保存路径
     * @param configName 压缩配置的名称
     * @param isDeleteSrc 是否删除待压缩文件
     * @return 压缩文件的保存路径
     * @throws CompressException 异常
     */
    public static String compress(String sourceFile, String targetFile, String configName, boolean isDeleteSrc)
        throws CompressException
    {
        // A null configPath is passed through to SecureConfigLoader.getInstance.
        return compress(sourceFile, targetFile, null, configName, isDeleteSrc);
    }

    /**
     * 压缩文件
     *
     * @param sourcePath 待压缩文件所在路径, 可以是单个文件或者一个文件夹
     * @param targetPath 压缩文件的保存路径
     * @param configPath 压缩配置文件的路径
     * @param configName 压缩配置的名称
     * @param isDeleteSrc 是否删除待压缩文件
     * @return 压缩文件的保存路径
     */
    public static String compress(String sourcePath, String targetPath, String configPath,
                                  String configName, boolean isDeleteSrc) throws CompressException
    {
        Objects.requireNonNull(sourcePath);
        Objects.requireNonNull(targetPath);
        File sourceFile = FileSecUtils.getFile(sourcePath);
        // The source must exist before any output file is created; otherwise checkFile throws
        // CompressException.
        SecureFileUtils.checkFile(sourceFile);

        File targetFile = SecureFileUtils.getTargetFile(targetPath, SUFFIX_7Z);

        // Config lookup throws when configName is null, empty or absent from the loaded configs.
        // The space check then needs targetFile to have a parent directory.
        ZipSecureCfg userCfg = getConfigByName(configPath, configName);
        // 压缩过程中 文件存储目录 磁盘剩余空间的占比一定要大于 配置的剩余磁盘空间占比才能完成压缩
        checkDirSpace(targetFile.getParent(), userCfg.getLeftDiskRat());

        // 开始压缩
        try (SevenZOutputFile sevenZOutput = new SevenZOutputFile(targetFile))
        {
            // 递归压缩
            doCompress(sevenZOutput, sourceFile, null);
            // finish writes the archive's closing headers. It runs before source deletion, so
            // sources are removed only after a complete archive exists.
            sevenZOutput.finish();

            // 如果需要删除待压缩文件
            if (isDeleteSrc)
            {
                // 删除文件或文件夹（递归删除）
                FileUtils.deleteRecursive(sourceFile.toPath());
            }
        }
        catch (IOException e)
        {
            LOG.error(e.getMessage(), e);
            throw new CompressException("compress failed!");
        }
        // The caller's string is returned unchanged: for "out" the file written is "out.7z", yet
        // "out" is returned.
        return targetPath;
    }

    /**
     * 压缩文件
     *
     * @param srcFileList 待压缩文件所在路径列表, 可以是单个文件或者一个文件夹
     * @param targetFile 压缩文件的保存路径
     * @param configName 压缩配置的名称
     * @param isDeleteSrc 是否删除待压缩文件
     * @return 压缩文件的保存路径
     * @throws CompressException 异常
     */
    public static String compress(List<String> srcFileList, String targetFile,
                                  String configName, boolean isDeleteSrc) throws CompressException
    {
        return compress(srcFileList, targetFile, null, configName, isDeleteSrc);
    }

    /**
     * 压缩文件
     *
     * @param srcPathList 待压缩文件所在路径列表, 可以是单个文件或者一个文件夹
     * @param targetPath 压缩文件的保存路径
     * @param configPath 压缩配置文件的路径
     * @param configName 压缩配置的名称
     * @param isDeleteSrc 是否删除待压缩文件
     * @return 压缩文件的保存路径
     */
    public static String compress(List<String> srcPathList, String targetPath, String configPath,
                                  String configName, boolean isDeleteSrc) throws CompressException
    {
        // 检查参数
        Conditions.requireArgument(CollectionUtils.isNotEmpty(srcPathList));
        // A null or empty list fails requireArgument before any file is touched.
        Objects.requireNonNull(targetPath);

        File targetFile = SecureFileUtils.getTargetFile(targetPath, SUFFIX_7Z);

        ZipSecureCfg userCfg = getConfigByName(configPath, configName);
        // 压缩过程中 文件存储目录 磁盘剩余空间的占比一定要大于 配置的剩余磁盘空间占比才能完成压缩
        checkDirSpace(targetFile.getParent(), userCfg.getLeftDiskRat());

        // 开始压缩
        try (SevenZOutputFile sevenZOutput = new SevenZOutputFile(targetFile))
        {

            // 遍历待压缩文件
            for (String srcPath : srcPathList)
            {
                // Each source is checked only when its turn comes, after the archive file has
                // already been opened. Its own name becomes its top-level entry, so "/a/logs" and
                // "/b/conf" are stored as "logs/..." and "conf/...".
                File sourceFile = FileSecUtils.getFile(srcPath);
                SecureFileUtils.checkFile(sourceFile);

                // 递归压缩, 将压缩包命名为待压缩文件路径最后一部分
                doCompress(sevenZOutput, sourceFile, sourceFile.getName());
            }
            sevenZOutput.finish();

            if (isDeleteSrc)
            {
                // Runs only after finish has returned, so sources are deleted once every one of
                // them has been archived.
                FileUtils.deleteRecursiveBatch(srcPathList);
            }
        }
        catch (IOException e)
        {
            LOG.error(e.getMessage(), e);
            throw new CompressException("compress failed!");
        }
        // As in the single-source overload, the returned path may lack the ".7z" that was appended
        // to the written file.
        return targetPath;
    }

    /**
     * 解压7z文件
     * 
     * @param zipFilePath 待解压的zip文件路径
     * @param targetPath 解压zip后文件的保存路径, 临时文件夹路径
     * @param configPath 解压配置文件的路径
     * @param configName 解压配置的名称
     * @return 解压zip后文件的保存路径
     * @throws CompressValidatorException exception
     */
    public static List<Path> decompress(String zipFilePath, String targetPath, String configPath,
                                        String configName) throws CompressValidatorException
    {
        // A null password makes deCompress open the archive without decryption.
        return deCompress(zipFilePath, targetPath, configPath, configName, null);
    }

    /**
     * 解压7z文件
     * 
     * @param zipFilePath 待解压的7z文件路径
     * @param targetPath 解压7z后文件的保存路径, 临时文件夹路径
     * @param configPath 解压配置文件的路径
     * @param configName 解压配置的名称
     * @param password 密码，可以为空
     * @return 解压7z后文件的保存路径
     * @throws CompressValidatorException exception
     */
    public static List<Path> decompress(String zipFilePath, String targetPath, String configPath, String configName,
                                        final char[] password) throws CompressValidatorException
    {
        return deCompress(zipFilePath, targetPath, configPath, configName, password);
    }

    /**
     * 预先解压判断待解压文件安全
     * 
     * @param zipFilePath 待解压的7z文件路径
     * @param targetPath 解压7z后文件的保存路径, 临时文件夹路径
     * @param configPath 解压配置文件的路径
     * @param configName 解压配置的名称
     * @throws CompressValidatorException exception
     */
    public static void checkZipFile(final String zipFilePath, final String targetPath,
                                    String configPath, String configName) throws CompressValidatorException
    {
        Objects.requireNonNull(zipFilePath);
        Objects.requireNonNull(targetPath);
        // 校验文件路径是否合法
        if (!FileSecUtils.checkPath(zipFilePath))
        {
            throw new CompressValidatorException("file path error");
        }
        final File zipFile = FileSecUtils.getFile(zipFilePath);
        ZipSecureCfg userCfg = getConfigByName(configPath, configName);
        // 校验文件路径是否合法
        checkDirParam(targetPath, userCfg);
        // The archive is opened without a password here. Every failure, limit breaches included,
        // is logged and rethrown as a generic "decompress error".
        try (SevenZFile sevenZFile = new SevenZFile(zipFile)){
            // 正式校验压缩包
            doCheckZipFile(targetPath, userCfg, sevenZFile);
        }
        catch (IOException|CompressValidatorException e)
        {
            LOG.error(e.getMessage(),e);
            throw new CompressValidatorException("decompress error");
        }
    }

    /**
     * Dry run of the extraction limits. It reads every entry's data and discards it, so sizes are
     * measured in decompressed bytes rather than taken from the sizes stored in the archive.
     */
    private static void doCheckZipFile(String targetPath, ZipSecureCfg userCfg,
                                       final SevenZFile sevenZFile) throws IOException, CompressValidatorException{
        // 解压的条目相关的属性大小 包括文件个数，文件大小，
        long total = 0;
        long fileCount = 0;
        SevenZArchiveEntry entry = sevenZFile.getNextEntry();

        // 校验文件
        while (entry != null)
        {
            // 控制文件个数, 防止炸弹
            long singleTotal = 0;
            // singleTotal restarts for each entry, while total spans the whole archive. fileCount
            // includes directories because it is incremented before the directory branch.
            fileCount += 1;
            DeCompressValidator.checkFileCount(fileCount, userCfg.getMaxFileEntities());

            // The entry name is resolved under targetPath and must stay inside it before anything
            // else about the entry is used.
            File newFile = FileSecUtils.getFile(targetPath, entry.getName());

            // 检查文件路径在配置文件目录下
            DeCompressValidator.checkFilePath(FileSecUtils.getFile(targetPath), newFile, userCfg);

            // 如果是目录，直接获取下一个文件
            if (entry.isDirectory())
            {
                // Directories carry no data, so they skip the type and size checks.
                entry = sevenZFile.getNextEntry();
                continue;
            }

            // 检查文件后缀名，防止上传文件类型非法
            DeCompressValidator.checkFileTypes(userCfg.getFileTypes(), newFile.getName());

            // 逐条文件读取
            try (InputStream inputStream = sevenZFile.getInputStream(entry))
            {
                byte[] buffer = new byte[BUFFER];
                int length = inputStream.read(buffer);

                // Example: if reads return 2048, 2048 and 904 bytes, singleTotal goes 2048, 4096,
                // 5000, and both the per-file and total limits are checked after each step.
                while (length != -1)
                {
                    // 控制文件大小
                    total += length;
                    // When checkFileSizeWithSpecSuffix returns false, the general maxFileSize
                    // applies; otherwise that helper's outcome replaces it. The total limit is
                    // checked either way.
                    singleTotal += length;

                    // 如果该类型的文件属于特殊文件
                    if (!DeCompressValidator.checkFileSizeWithSpecSuffix(userCfg.getSpecFileEntities(), singleTotal,
                        newFile.getName()))
                    {
                        // 比较文件大小是否超过专一文件大小的阈值
                        DeCompressValidator.checkFileSize(singleTotal, userCfg.getMaxFileSize());
                    }

                    // 比较文件大小和文件总大小是否超过文件总大小的阈值
                    DeCompressValidator.checkFileSize(total, userCfg.getMaxFileTotalSize());

                    length = inputStream.read(buffer);
                }
            }

            entry = sevenZFile.getNextEntry();
        }
    }

    /**
     * 解压7z文件
     *
     * @param zipFilePath 待解压的7z文件路径
     * @param targetPath 解压7z后文件的保存路径, 临时文件夹路径
     * @param configPath 解压配置文件的路径
     * @param configName 解压配置的名称
     * @return 解压7z后文件的路径
     */
    private static List<Path> deCompress(final String zipFilePath, final String targetPath,
                                         String configPath, String configName, final char[] password) throws CompressValidatorException
    {
        // Same pre-checks as checkZipFile. They run before the archive is opened, so their
        // failures need no rollback.
        Objects.requireNonNull(zipFilePath);
        Objects.requireNonNull(targetPath);

        // 校验文件路径是否合法
        if (!FileSecUtils.checkPath(zipFilePath))
        {
            throw new CompressValidatorException("file path error");
        }
        final File zipFile = FileSecUtils.getFile(zipFilePath);

        ZipSecureCfg userCfg = getConfigByName(configPath, configName);

        // 校验文件路径是否合法, 磁盘控件大小是否合法
        checkDirParam(targetPath, userCfg);
        // pathList records each entry's path as it is reached, so on failure it lists exactly what
        // may have been created.
        List<Path> pathList = new ArrayList<>();
        // 开始解压
        try (SevenZFile sevenZFile = ArrayUtils.isEmpty(password) ? new SevenZFile(zipFile) : new SevenZFile(zipFile, password))
        {
            // An empty or null password opens the archive without decryption; otherwise the
            // password is supplied.
            doDeCompress(targetPath, userCfg, pathList, sevenZFile);
        }
        catch (CompressValidatorException | IOException e)
        {
            // 删除解压途中出问题的压缩包里的文件或者文件夹（递归删除）
            if (userCfg.isRollBackErrZip() && !pathList.isEmpty())
            {
                // When rollback is enabled, every recorded path is deleted recursively. A failed
                // delete is logged and the remaining paths are still tried. With rollback off,
                // partly extracted files stay on disk.
                pathList.forEach(path -> {
                    try
                    {
                        FileUtils.deleteRecursive(path);
                    }
                    catch (IOException ex)
                    {
                        LOG.error("Failed to delete the decompressed file", ex);
                    }
                });
                pathList.clear();
            }
            // Validator and I/O failures both leave as CompressValidatorException, with the
            // original exception as cause.
            throw new CompressValidatorException(e);
        }
        // On success the list holds one path per entry, directories included, in archive order.
        return pathList;
    }

    /**
     * Returns the running total after this entry, for the caller to pass into the next one. A file
     * with no parent is skipped, and the total comes back unchanged.
     */
    private static long doWriteEntity(ZipSecureCfg userCfg, final SevenZFile sevenZFile, SevenZArchiveEntry entry,
                                        long total, File newFile) throws IOException, CompressValidatorException
    {
        long totalSize = total;

        // 获得上级文件
        String parentDir = newFile.getParent();
        if (parentDir == null)
        {
            LOG.error("get parent failed.");
            return totalSize;
        }
        // size counts this entry's bytes, while totalSize continues the archive-wide count it was
        // given.
        long size = 0;
        // 如果父目录不存在，创建父目录
        SecureFileUtils.createIfParentAbsent(newFile);
        // Files.newOutputStream with no options creates the file or truncates an existing one, so
        // a repeated entry name overwrites the earlier file.
        try (OutputStream outputStream = Files.newOutputStream(newFile.toPath()))
        {
            // 逐条文件读取
            try (InputStream inputStream = sevenZFile.getInputStream(entry))
            {
                byte[] buffer = new byte[BUFFER];
                int length = inputStream.read(buffer);

                // Limits are checked before each write, so the chunk that breaches a limit is
                // never written and the file keeps only the bytes before it.
                while (length != -1)
                {
                    // 控制文件大小
                    totalSize += length;
                    size += length;

                    // 如果该类型的文件属于特殊文件
                    if (!DeCompressValidator.checkFileSizeWithSpecSuffix(userCfg.getSpecFileEntities(), size,
                        newFile.getName()))
                    {
                        // 比较文件大小是否超过专一文件大小的阈值
                        DeCompressValidator.checkFileSize(size, userCfg.getMaxFileSize());
                    }

                    // 比较文件大小和文件总大小是否超过文件总大小的阈值
                    DeCompressValidator.checkFileSize(totalSize, userCfg.getMaxFileTotalSize());

                    // 将数据写入文件
                    outputStream.write(buffer, 0, length);
                    length = inputStream.read(buffer);
                }
            }
        }
        return totalSize;
    }

    /**
     * name is the entry path inside the archive; null or empty means the file's own name. Children
     * get name, separator and child name, so /src/a/b.txt compressed from /src/a is stored as
     * "a/b.txt" (File.separator, so a backslash on Windows).
     */
    private static void doCompress(SevenZOutputFile sevenZOutput, final File inputFile, String name)
        throws IOException
    {
        String fileName = name;
        if (SecureFileUtils.isEmpty(name))
        {
            fileName = inputFile.getName();
        }

        // 目录递归压缩其子文件
        if (inputFile.isDirectory())
        {
            // A non-empty directory gets no entry of its own; only its files and its empty
            // subdirectories appear in the archive.
            File[] childFiles = inputFile.listFiles();
            // listFiles returns null when a directory cannot be listed, and that case is archived
            // like an empty directory.
            if (childFiles != null && childFiles.length != 0)
            {
                // 如果子文件存在, 递归压缩子文件
                for (File childFile : childFiles)
                {
                    // 子文件递归
                    doCompress(sevenZOutput, childFile, fileName + File.separator + childFile.getName());
                }
            }
            else
            {
                // 如果待压缩文件下面不存在文件, 仍然将该目录也进行压缩, 避免信息丢失
                // 创建ZipEntry
                SevenZArchiveEntry entry = sevenZOutput.createArchiveEntry(inputFile, fileName);
                // The empty directory's entry is put and closed with no data written between.
                entry.setSize(inputFile.length());
                // 加入zipOutput中
                sevenZOutput.putArchiveEntry(entry);
                // 关闭ZipEntry
                sevenZOutput.closeArchiveEntry();
            }
        }
        else
        {
            // 输入流
            try (BufferedInputStream inputStream = new BufferedInputStream(Files.newInputStream(inputFile.toPath())))
            {
                // 创建ZipEntry
                SevenZArchiveEntry entry = sevenZOutput.createArchiveEntry(inputFile, fileName);

                // 将zip文件中的单个文件设置为entry大小
                entry.setSize(inputFile.length());

                // 加入zipOutput中
                sevenZOutput.putArchiveEntry(entry);

                // 读取数据
                int len;
                byte[] buffer = new byte[BUFFER];

                len = inputStream.read(buffer);
                while (len != -1)
                {
                    sevenZOutput.write(buffer, 0, len);
                    len = inputStream.read(buffer);
                }
            }
            // closeArchiveEntry runs after the input stream is closed, ending this file's entry
            // before the next is put.
            sevenZOutput.closeArchiveEntry();
        }
    }

    /**
     * Extracts entries in archive order. Each entry is counted and checked to stay inside the
     * target; directories are created directly, and file data is handed to doWriteEntity.
     */
    private static void doDeCompress(final String targetPath, ZipSecureCfg userCfg, List<Path> pathList,
                                     final SevenZFile sevenZFile) throws IOException, CompressValidatorException
    {
        // 解压的条目相关的属性大小 包括文件个数，文件大小，
        long total = 0;
        long fileCount = 0;
        SevenZArchiveEntry entry = sevenZFile.getNextEntry();

        // 解压文件
        while (entry != null)
        {
            // 控制文件个数, 防止炸弹
            fileCount += 1;
            // Counted before the directory branch, so directories use up maxFileEntities just as
            // files do.
            DeCompressValidator.checkFileCount(fileCount, userCfg.getMaxFileEntities());
            String fileName = entry.getName();
            File newFile = FileSecUtils.getFile(targetPath, fileName);

            // 检查文件路径在配置文件目录下
            DeCompressValidator.checkFilePath(FileSecUtils.getFile(targetPath), newFile, userCfg);
            // Recorded before anything is created, so a failure inside this entry still lets
            // rollback delete it.
            pathList.add(newFile.toPath());

            // 如果是目录，直接创建并获取下一个文件
            if (entry.isDirectory())
            {
                // Created from the string path, which names the same location as newFile.
                FileUtils.createDir(targetPath + File.separator + fileName);
                entry = sevenZFile.getNextEntry();
                continue;
            }

            // 检查文件后缀名，防止上传文件类型非法。目录单独处理
            DeCompressValidator.checkFileTypes(userCfg.getFileTypes(), newFile.getName());
            // total is threaded through doWriteEntity so the total-size limit covers every file in
            // the archive.
            total = doWriteEntity(userCfg, sevenZFile, entry, total, newFile);

            entry = sevenZFile.getNextEntry();
        }
    }

    /**
     * 判断文件夹路径下, 磁盘的可用剩余空间是否符合阈值
     * 
     * @param dirPath 文件夹的绝对路径
     * @param rat 磁盘的剩余空间占比阈值
     * @throws CompressValidatorException 如果磁盘空间不足, 不足的原因是剩余磁盘空间占比低于阈值
     */
    private static void checkDirSpace(String dirPath, double rat) throws CompressValidatorException
    {
        File dir = FileSecUtils.getFile(dirPath);
        // Fails when usable space is below rat times capacity: with 200 GB total and rat 0.1, at
        // least 20 GB must be usable.
        if (dir.getUsableSpace() < dir.getTotalSpace() * rat)
        {
            throw new CompressValidatorException("file space error");
        }
    }

    /**
     * 校验文件路径是否合法, 磁盘控件大小是否合法
     * 
     * @param targetPath 文件路径
     * @param userCfg 压缩相关配置
     * @throws CompressValidatorException 如果文件路径不合法，或者磁盘控件大小不合法，抛出异常
     */
    private static void checkDirParam(String targetPath, ZipSecureCfg userCfg) throws CompressValidatorException
    {
        // 校验文件路径是否合法
        DeCompressValidator.checkFilePathValidation(targetPath, userCfg.getTempFolders(), userCfg.isTrustListCheck());

        // 查看文件路径下磁盘的可用剩余空间是否符合阈值
        checkDirSpace(targetPath, userCfg.getLeftDiskRat());
    }

    /**
     * 通过名字从配置文件中获取用户配置
     *
     * @param configFile 配置文件路径
     * @param configName 用户配置名字
     * @return 用户配置
     */
    private static ZipSecureCfg getConfigByName(String configFile, String configName) throws CompressValidatorException
    {
        // 如果压缩配置为空
        if (SecureFileUtils.isEmpty(configName))
        {
            // A null or empty name is rejected before the config file is loaded.
            throw new CompressValidatorException("config get error");
        }

        // 从配置文件中获取配置集合, 并获取所需配置
        Map<String, ZipSecureCfg> configs = SecureConfigLoader.getInstance(configFile).getConfigs();

        // Names are matched exactly as map keys. An unknown name ends in the same exception as an
        // empty one.
        ZipSecureCfg cfg = configs.get(configName);

        // 存在匹配配置则返回, 否则抛出异常
        if (cfg != null)
        {
            return cfg;
        }
        throw new CompressValidatorException("config get error");
    }
}
