/*
 * Locates and loads per-application resource files under the pub root directory returned by
 * DefaultEnvUtil, where each application sits in a directory named either the bare app name or the
 * app name followed by "-" and a suffix. Public methods list the root, match directory names
 * against an app name by that prefix rule, build candidate paths with getJoinPath and check them
 * on disk. Two layouts are searched: the app's own "pub" folder, and a
 * "pub/customized_pub/<app>/pub" folder that other apps' directories may carry. The i18n loader
 * merges every matching properties file into one Properties object and applies customized files
 * last, so they win on key clashes.
 */
package com.huawei.bsp.biz.util;

import com.huawei.bsp.as.util.IOUtil;
import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.bsp.deploy.util.FileUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

/**
 * it is used to get pub and i18n files.
 * 
 */
public class FileResourceUtil {
    private static final OssLog LOGGER = OssLogFactory.getLogger(FileResourceUtil.class);

    private static final String CUSTOMED_PUB_KEY = "customized_pub";

    private static final String I18N_KEY = "i18n";

    private static final String VERSION_SEPAR = "-";

    /**
     * Read once at class load, so every lookup is relative to this root and a later change to the
     * environment is not seen.
     */
    private static final String PUB_ROOT = DefaultEnvUtil.getOssPubRoot();

    private static String getPubFilePath(String fileName) {
        return getJoinPath(new String[]{"pub", fileName});
    }

    /**
     * For appName "foo" and fileName "a.xml" this gives pub/customized_pub/foo/pub/a.xml with the
     * platform separator.
     */
    private static String getPubFilePathExtend(String appName, String fileName) {
        return getJoinPath(new String[]{"pub", CUSTOMED_PUB_KEY, appName, "pub", fileName});
    }

    /**
     * The separator is added only before parts after the first, so {"pub", "a.xml"} becomes
     * "pub/a.xml" on Unix with no leading or trailing separator.
     */
    private static String getJoinPath(String[] args) {
        StringBuilder retStr = new StringBuilder();
        for (String arg : args) {
            if (retStr.length() > 0) {
                retStr.append(File.separator);
            }
            retStr.append(arg);
        }

        return retStr.toString();
    }

    /**
     * Takes the text before the first "-", so "foo-1.0-x" maps to "foo"; a name without "-" is
     * returned whole, and one starting with "-" yields an empty name.
     */
    private static String getAppNameFromDirName(String fileName) {
        int index = fileName.indexOf(VERSION_SEPAR);
        if (index >= 0) {
            return fileName.substring(0, index);
        } else {
            return fileName;
        }
    }

    /**
     * get pub file path by given file name and app name.
     * 
     * @param appName application name
     * @param fileName file name with path
     * @return the absolute path of pub file for app
     */
    public static String getAppPubFilePath(String appName, String fileName) {
        // An empty result means the root is missing or empty, or no matching app directory holds
        // the file.
        String retStr = "";
        File pubPathFile = new File(PUB_ROOT);
        if (pubPathFile.exists() && pubPathFile.isDirectory()) {
            String[] allAppsName = pubPathFile.list();

            if (allAppsName == null || allAppsName.length == 0) {
                return retStr;
            }

            for (String realAppName : allAppsName) {
                // For appName "foo" this accepts "foo" or any "foo-..." directory; "foobar" is
                // rejected because the prefix must include the separator.
                if (realAppName.indexOf(appName + VERSION_SEPAR) != 0 && !realAppName.equals(appName)) {
                    continue;
                }
                String filePath = getJoinPath(new String[]{PUB_ROOT, realAppName, getPubFilePath(fileName)});
                File tmpFile = new File(filePath);
                // The loop does not stop at a hit, so when several versions of the app contain the
                // file, the path from the last directory listed wins, and File.list gives no
                // ordering guarantee.
                if (tmpFile.exists() && tmpFile.isFile()) {
                    retStr = IOUtil.getPath(tmpFile);
                }
            }
        }

        return retStr;
    }

    /**
     * 输入pub文件名，获得所有pub文件列表.
     * 
     * @param fileName file name with path
     * @param filePathList file path list
     * @param filePathListExtend customized file path list
     * @return true/false
     */
    public static boolean getAllPubFilePath(String fileName, List<String> filePathList,
            List<String> filePathListExtend) {
        // Both lists are caller-owned outputs that are only appended to; false means a null list
        // or an empty root, while a missing root still returns true.
        if (filePathList == null || filePathListExtend == null) {
            return false;
        }

        File pubPathFile = new File(PUB_ROOT);
        if (pubPathFile.exists() && pubPathFile.isDirectory()) {
            String[] allAppsName = pubPathFile.list();

            if (allAppsName == null || allAppsName.length == 0) {
                return false;
            }

            for (String realFileName : allAppsName) {
                // Each directory name is reduced to an app name and paired with every directory,
                // itself included, so the same path is appended once for each directory whose name
                // reduces to that app name.
                String appName = getAppNameFromDirName(realFileName);
                if (appName.isEmpty()) {
                    continue;
                }

                for (String realAppName : allAppsName) {
                    listAllPubFilePath(fileName, filePathList, filePathListExtend, appName, realAppName);
                }
            }
        }

        return true;
    }

    private static void listAllPubFilePath(String fileName, List<String> filePathList, List<String> filePathListExtend,
            String appName, String allAppsName) {
        // For a directory of another app, only the customized copy it carries for appName is
        // checked, at <dir>/pub/customized_pub/<appName>/pub/<fileName>.
        if (allAppsName.indexOf(appName + VERSION_SEPAR) != 0 && !allAppsName.equals(appName)) {
            String filePath = getJoinPath(new String[]{PUB_ROOT, allAppsName, getPubFilePathExtend(appName, fileName)});
            File tmpFile = new File(filePath);
            if (tmpFile.exists() && tmpFile.isFile()) {
                filePathListExtend.add(IOUtil.getPath(tmpFile));
            }
        } else {
            // For the app's own directory, every entry in <dir>/pub whose name ends with fileName
            // is taken, so "a.xml" also matches "data.xml"; the trailing separator lets entry
            // names be appended directly.
            String path = getJoinPath(new String[]{PUB_ROOT, allAppsName, "pub"});
            path = path + File.separator;
            String tmp = fileName;
            String[] fl = new File(path).list((file, fname) -> {
                return fname.endsWith(tmp);
            });

            // File.list returns null when the folder is missing or cannot be read, and that case
            // adds nothing.
            if (fl != null) {
                for (String file : fl) {
                    String fullpath = path + file;
                    File tmpFile = new File(fullpath);
                    if (tmpFile.exists() && tmpFile.isFile()) {
                        filePathList.add(IOUtil.getPath(tmpFile));
                    }
                }
            }
        }
    }

    /**
     * get all languages by given app name.
     * 
     * @param destAppName application name
     * @return all languages list
     */
    public static String[] getLanguageFromApps(String destAppName) {
        // An empty array is returned when nothing matches or the matching app has no i18n folder.
        String[] allLanguage = new String[0];
        // 获取pub根目录
        File pubPathFile = new File(PUB_ROOT);

        if (pubPathFile.exists() && pubPathFile.isDirectory()) {
            String[] allAppsName = pubPathFile.list();

            if (allAppsName == null || allAppsName.length == 0) {
                return allLanguage;
            }

            for (String appName : allAppsName) {
                // Only the first matching directory in list order is examined; the loop breaks
                // even when that directory has no pub/i18n folder, so other versions are not
                // tried.
                if (appName.indexOf(destAppName + VERSION_SEPAR) == 0 || appName.equals(destAppName)) {
                    String filePath = getJoinPath(new String[]{PUB_ROOT, appName, "pub", "i18n"});
                    File tmpFile = new File(filePath);
                    if (tmpFile.exists() && tmpFile.isDirectory()) {
                        // Every entry name under pub/i18n, file or folder, is returned as a
                        // language.
                        allLanguage = tmpFile.list();
                    }
                    break;
                }
            }
        }

        return allLanguage;
    }

    /**
     * 获取指定应用的国际化资源.
     * 
     * @param destAppName application name
     * @param language language type
     * @return i18n resource properties
     */
    public static Properties getAppI18nResourceLanguage(String destAppName, String language) {
        File pubPathFile = new File(PUB_ROOT);
        List<File> fileList = new LinkedList<>();
        List<File> customFileList = new LinkedList<>();

        // Only isDirectory is checked here, which is false for a missing root, so that case gives
        // an empty Properties.
        if (pubPathFile.isDirectory()) {
            String[] allAppsName = pubPathFile.list();
            if (allAppsName == null || allAppsName.length == 0) {
                return new Properties();
            }
            for (String appName : allAppsName) {
                String appFilePath = getJoinPath(new String[]{PUB_ROOT, appName});
                // Base resources come from <root>/<app>/pub/i18n/<language> in each directory
                // matching destAppName.
                collectFiles(destAppName, language, appName, PUB_ROOT, fileList);

                // 定制化的文件
                String appCustomPath = getJoinPath(new String[]{appFilePath, "pub", CUSTOMED_PUB_KEY});
                File appCustomFile = new File(appCustomPath);
                if (!appCustomFile.isDirectory()) {
                    continue;
                }

                String[] allCustomedAppsName = new File(appCustomPath).list();
                if (allCustomedAppsName == null || allCustomedAppsName.length == 0) {
                    continue;
                }

                for (String customedAppsName : allCustomedAppsName) {
                    // Customized resources come from
                    // <root>/<app>/pub/customized_pub/<name>/pub/i18n/<language>, and every
                    // installed app directory is searched, not just those of destAppName.
                    collectFiles(destAppName, language, customedAppsName, appCustomPath, customFileList);
                } // 遍历定制化，接着下一个应用
            } // 遍历完所有安装应用，读取属性文件
        }

        // Customized values are loaded separately and put over the base ones, so a key present in
        // both takes the customized value; within one list a later file overrides an earlier one.
        Properties props = loadFilesList(fileList);
        props.putAll(loadFilesList(customFileList));
        return props;
    }

    private static void collectFiles(String appName, String language, String name, String path, List<File> fileList) {
        // Same prefix rule as the other lookups: the exact name, or the name followed by "-".
        if (!(name.startsWith(appName + VERSION_SEPAR) || name.equals(appName))) {
            return;
        }
        File resFileDir = FileUtils.getFile(path, name, "pub", I18N_KEY, language);
        if (!resFileDir.exists() || !resFileDir.isDirectory()) {
            return;
        }
        // All entries in the language folder are collected for loading regardless of extension.
        File[] appProps = resFileDir.listFiles();
        if (appProps != null) {
            fileList.addAll(Arrays.asList(appProps));
        }
    }

    private static Properties loadFilesList(List<File> fileList) {
        Properties retPropt = new Properties();
        if (fileList == null) {
            return retPropt;
        }
        for (File file : fileList) {
            // A file that fails to open or parse is logged by name and skipped without stopping
            // the loop, and try-with-resources closes the stream.
            try (FileInputStream in = FileUtil.getFileInputStream(file)) {
                retPropt.load(in);
            } catch (IOException e) {
                LOGGER.error("Loading properties file met some error." + file.getName());
            }
        }

        return retPropt;
    }
}
