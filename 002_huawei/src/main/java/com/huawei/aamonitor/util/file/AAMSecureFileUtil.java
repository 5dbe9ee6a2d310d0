/*
 * Decides whether a path lies inside allowed roots by canonicalizing it, which resolves ..
 * segments and symbolic links, and comparing the string prefix of the result. One variant takes
 * its three roots from EnvsUtil and accepts paths that don't exist yet. The other uses three fixed
 * roots under /opt and also requires the file to exist.
 */
package com.huawei.aamonitor.util.file;

import com.huawei.aamonitor.util.EnvsUtil;
import com.huawei.aamonitor.util.log.LogbackUtil;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.Logger;

/**
 * Secure File Util
 */
public final class AAMSecureFileUtil {
    private static final Logger LOGGER = LogbackUtil.getInstance();

    private AAMSecureFileUtil() {
    }

    /**
     * 判断文件路径在安全目录中。
     *
     * @param filePath 文件路径
     * @return 是否在指定目录中
     */
    public static boolean isInSecureDir(String filePath) {
        return isInSecureDir(FileUtils.getFile(filePath));
    }

    /**
     * 判断文件路径在安全目录中（根目录取自环境变量）。
     *
     * @param file 文件路径
     * @return 是否在指定目录中
     */
    public static boolean isInSecureDir(File file) {
        File fileCopy = file;
        try {
            // getCanonicalFile also works on paths that don't exist, so a file that is about to be
            // created can pass.
            fileCopy = file.getCanonicalFile();
        } catch (IOException e) {
            LOGGER.error("[{}] is not secure dir", fileCopy.getName());
            return false;
        }
        // If any of the three roots is unset, the answer is false, even for a path under one of
        // the roots that is set.
        String monitorRoot = EnvsUtil.getMonitorRoot();
        if (monitorRoot == null) {
            return false;
        }
        String etcdRoot = EnvsUtil.getEtcdRoot();
        if (etcdRoot == null) {
            return false;
        }
        String commonRoot = EnvsUtil.getCommonRoot();
        if (commonRoot == null) {
            return false;
        }
        return fileCopy.getPath().startsWith(monitorRoot) || fileCopy.getPath().startsWith(etcdRoot)
                || fileCopy.getPath().startsWith(commonRoot);
    }

    /**
     * 判断文件路径在安全目录中
     * 使用固定的安全目录校验，不依赖外部数据；文件必须存在。
     *
     * @param filePath 文件路径
     * @return 是否在指定目录中
     */
    public static boolean isInSecureDirWithoutInput(String filePath) {
        return isInSecureDirWithoutInput(FileUtils.getFile(filePath));
    }

    /**
     * 判断文件路径在安全目录中
     * 使用固定的安全目录校验，不依赖外部数据；文件必须存在。
     *
     * @param file 文件路径
     * @return 是否在指定目录中
     */
    public static boolean isInSecureDirWithoutInput(File file) {
        try {
            File copyFile = file.getCanonicalFile();
            // Existence is tested on the canonical file, so a link whose target is missing fails.
            return copyFile.exists() && (copyFile.getPath().startsWith("/opt/arbitration-common")
                    || copyFile.getPath().startsWith("/opt/arbitration-etcd")
                    || copyFile.getPath().startsWith("/opt/arbitration-monitor"));
        } catch (IOException e) {
            LOGGER.error("[{}] is not secure dir", file.getName());
            return false;
        }
    }
}
