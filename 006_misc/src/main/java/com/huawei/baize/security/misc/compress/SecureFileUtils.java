/*
 * Static helpers used by the archive code: closing streams and zip files quietly, existence and
 * suffix checks, extension and config-path lookup, target-file naming, parent-directory creation,
 * and a canonical-path containment test. The methods are independent and share only constants, so
 * call order does not matter. The 7z routines chain getTargetFile, checkFile and
 * createIfParentAbsent, and use isEmpty for their null-or-empty name checks. Errors from the close
 * methods and checkPath are logged and absorbed, while checkFile reports a missing file through
 * CompressException.
 */
package com.huawei.baize.security.misc.compress;

import com.huawei.baize.base.io.FileUtils;
import com.huawei.baize.security.misc.io.FileSecUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.Locale;
import java.util.Objects;
import java.util.zip.ZipFile;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Description: 压缩工具类，跟验证无关的工具在该类中实现
 * 
 */
public final class SecureFileUtils
{
    /**
     * 路径分隔符 ,
     */
    public static final String DELIMITER = ",";

    /**
     * default charset
     */
    public static final String GBK_CHARSET = "GBK";
 
    /**
     * Environment variable read by getAppRoot. When it is set and non-empty, getConfigFile
     * resolves against it instead of the classpath root.
     */
    private static final String APP_ROOT = "APP_ROOT";

    /**
     * Windows-style parent step that getSecurityName strips. The literal is two dots and one
     * backslash.
     */
    private static final String CROSS_PATH1 = "..\\";

    private static final String CROSS_PATH2 = "../";

    private static final Logger LOG = LoggerFactory.getLogger(SecureFileUtils.class);

    private SecureFileUtils()
    {
        // utility class no used
    }

    /**
     * 关闭流
     *
     * @param inputStream input steam 不能为空
     */
    public static void close(InputStream inputStream)
    {
        // A null stream is ignored, and a close failure is logged rather than rethrown, so callers
        // never see an exception from closing.
        if (inputStream != null)
        {
            try
            {
                inputStream.close();
            }
            catch (IOException e)
            {
                LOG.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Same null-tolerant, log-and-continue close as the stream overload, applied to zip files.
     */
    public static void close(ZipFile zipFile)
    {
        if (null != zipFile)
        {
            try
            {
                zipFile.close();
            }
            catch (IOException e)
            {
                LOG.error(e.getMessage(),e);
            }
        }
    }

    /**
     * <描述>: 删除文件input：filepath
     * 如果文件存在，且文件删除成功，返回true。如果文件存在，但是文件删除失败，返回false。如果文件不存在，返回false。
     * 
     * @param filePath file path
     * @return 如果文件存在，且文件删除成功，返回true。如果文件存在，但是文件删除失败，返回false。如果文件不存在，返回false。
     */
    public static boolean deleteFile(final String filePath)
    {
        // Only an existing path is deleted. A directory goes only if File.delete succeeds on it,
        // which needs it to be empty.
        File file = FileSecUtils.getFile(filePath);
        if (file.exists())
        {
            return file.delete();
        }
        return false;
    }

    /**
     * 判断字符串是否为空
     * 
     * @param value String
     * @return boolean
     */
    public static boolean isEmpty(String value)
    {
        // Only null and the zero-length string count as empty; a string of spaces does not.
        return (null == value) || (0 == value.length());
    }

    /**
     * 获取文件拓展名,并转小写  input filename get extname
     * 
     * @param fileName file name
     * @return 文件拓展名
     */
    public static String getFileExt(String fileName)
    {
        String extName = "";
        // The last dot wins, so "Archive.TAR.GZ" yields "gz". A name with no dot, or with a
        // trailing dot, yields "". fileName must not be null.
        int pos = fileName.lastIndexOf('.');
        if (pos > -1)
        {
            extName = fileName.substring(pos + 1);
            // Lower-cases with the default locale, unlike checkFileSuffix, which uses Locale.ROOT.
            extName = extName.toLowerCase(Locale.getDefault());
        }
        return extName;
    }

    /**
     * 获取应用跟目录
     * 
     * @return ROOT目录字符串
     */
    public static String getAppRoot()
    {
        return System.getenv(APP_ROOT);
    }

    /**
     * get config file full path 获取配置文件的完整路径
     * 
     * @param configFileFullPath conf path
     * @return config file full path
     */
    public static String getConfigFile(String configFileFullPath)
    {
        String xmlPath = "";
        String rootPath = getAppRoot();
        // A non-empty APP_ROOT is joined with the platform separator. Otherwise the path is
        // resolved against the classpath root.
        if (!isEmpty(rootPath))
        {
            xmlPath = rootPath + File.separator + configFileFullPath;
        }
        else
        {
            try
            {
                // URL decoding turns escapes such as %20 in the classpath location back into
                // characters. requireNonNull throws if the class loader has no root resource.
                xmlPath = URLDecoder.decode(Objects.requireNonNull(SecureFileUtils.class.getResource("/")).getPath()
                        + configFileFullPath, "utf-8");
            }
            catch (UnsupportedEncodingException e)
            {
                // Reached only if UTF-8 were unsupported; xmlPath then stays "" and is returned.
                LOG.error("URLDecoder: empty string enc parameter");
            }
        }

        return xmlPath;
    }

    /**
     * 检查文件的后缀名是否正确
     * 
     * @param fileName file name
     * @param suffix suffix
     * @return true 后缀名正确 flase 错误
     */
    public static boolean checkFileSuffix(String fileName, String suffix)
    {
        // Only fileName is lower-cased, so suffix must be lower case to match: "DATA.7Z" matches
        // ".7z" but not ".7Z". A null fileName gives false.
        return fileName != null && fileName.toLowerCase(Locale.ROOT).endsWith(suffix);
    }

    /**
     * 校验文件是否存在
     * 
     * @param file file
     */
    public static void checkFile(File file) throws CompressException
    {
        // With NOFOLLOW_LINKS, a symbolic link counts as present even when its target is missing.
        if (!Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS))
        {
            throw new CompressException("File doesn't exist.");
        }
    }

    /**
     * 去除掉压缩过程中非法字符
     * 
     * @param name 文件名称
     * @return 安全的文件名称
     */
    public static String getSecurityName(String name)
    {
        String tmp = name;
        int lastLen;
        // Stripping repeats until the length stops changing, because one pass can expose a new
        // sequence. "....//" becomes "../" after the first pass and "" after the second; a third
        // pass changes nothing and the loop ends.
        do
        {
            lastLen = tmp.length();
            tmp = tmp.replace(CROSS_PATH1, "").replace(CROSS_PATH2, "");
        }
        while (tmp.length() != lastLen);
        return tmp;
    }

    /**
     * 获取目标文件,如果没有检查后缀名称,则添加后缀
     * 
     * @param targetPath 目标路径
     * @param suffix 压缩文件后缀 : .7z, .xz等
     * @return File
     */
    public static File getTargetFile(String targetPath, String suffix)
    {
        String targetFilePath = targetPath;
        // The suffix is appended only when missing, so "out" becomes "out.7z", while "out.7z" and
        // "OUT.7Z" stay as given.
        if (!SecureFileUtils.checkFileSuffix(targetFilePath, suffix))
        {
            targetFilePath += suffix;
        }
        return FileSecUtils.getFile(targetFilePath);
    }

    /**
     * 如果目标文件的父目录不存在则创建父目录
     * 
     * @param file 目标文件
     * @throws IOException 异常
     */
    public static void createIfParentAbsent(File file) throws IOException
    {
        // 创建上级文件夹
        File parentDir = file.getParentFile();

        // 如果父目录不存在，创建父目录
        if (!parentDir.exists())
        {
            // The canonical form of the parent is created. file must include a parent directory,
            // since parentDir is dereferenced without a null check.
            FileUtils.createDir(parentDir.getCanonicalPath());
        }
    }

    /**
     * 判断文件路径是否在指定受信文件夹下
     *
     * @param pathDir 文件路径
     * @param secPathDir 受信文件夹
     * @return true 文件路径在受信文件夹下  false 不在受信文件夹下
     */
    public static boolean checkPath(@NonNull String pathDir, @NonNull String secPathDir)
    {
        try
        {
            // Both paths are canonicalised, which resolves "." and ".." and symbolic links, and
            // both get a trailing separator. The separator keeps a sibling with a shared prefix
            // out: "/data/app/" is not a prefix of "/data/application/". The trusted folder itself
            // counts as inside.
            String standardSecPathDir = FileSecUtils.getFile(secPathDir).getCanonicalPath() + File.separator;
            String standardPathDir = FileSecUtils.getFile(pathDir).getCanonicalPath() + File.separator;
            if (isWindows())
            {
                // 如果是windows的话, 文件路径大小写不敏感, 要转为小写进行比较
                standardSecPathDir = standardSecPathDir.toLowerCase(Locale.ROOT);
                standardPathDir = standardPathDir.toLowerCase(Locale.ROOT);
            }
            // 判断传进来的路径文件是否在受信的路径下
            return standardPathDir.startsWith(standardSecPathDir);
        }
        catch (IOException e)
        {
            LOG.error("Invalid path", e);
            // A path that cannot be canonicalised is treated as outside the trusted folder.
            return false;
        }
    }

    /**
     * 判断当前系统是否为windows
     * 
     * @return true Windows false Not Windows
     */
    private static boolean isWindows()
    {
        // Decided from the os.name system property, matched case-insensitively.
        return System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("windows");
    }
}
