/*
 * Builds Properties objects and file paths from configuration files spread over the application
 * directories under the pub root, which is read once when the class loads. A directory belongs to
 * an app when its name equals the app name or is the app name followed by a hyphen. Such a
 * directory holds its own files under pub and pub/i18n/<language>, and may hold override files for
 * other apps under pub/customized_pub/<appName>. Each lookup lists the pub root, builds candidate
 * paths with getJoinPath and keeps only those that exist. Property lookups then pass the ordered
 * file list to loadFilesList, where later files win on duplicate keys.
 */
package com.huawei.bsp.util;

import com.huawei.bsp.as.util.IOUtil;
import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.bsp.deploy.util.FileUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public final class FileResourceUtil {

    private static final OssLog LOGGER = OssLogFactory.getLogger(FileResourceUtil.class);

    /**
     * Directory name under an app's pub folder. Its child named after a target app holds a nested
     * pub tree, and the files there are loaded after that app's own files.
     */
    private static final String CUSTOMED_PUB_KEY = "customized_pub";

    private static final String I18N_KEY = "i18n";

    /**
     * The first hyphen in a directory name ends its app-name part, so "app-1.0" and "app" both
     * belong to app "app". A prefix match also needs this hyphen, so "app" does not claim "apple".
     */
    private static final String VERSION_SEPAR = "-";

    /**
     * Read from the environment once in the static initializer; in this class only its emptiness
     * is checked.
     */
    private static String ossRoot = "";

    /**
     * Directory whose entries are the app directories. Every lookup starts by listing it; when it
     * is missing or not a directory, lookups return empty results or leave the caller's lists
     * unchanged.
     */
    private static String pubRoot = "";

    static {
        // An empty or missing OSS root is only logged; class loading continues, and pubRoot is
        // read independently of it.
        ossRoot = DefaultEnvUtil.getOssRoot();
        if (null == ossRoot || ossRoot.isEmpty()) {
            LOGGER.error("get OSS_ROOT failed.OSS_ROOT is empty");
        }
        pubRoot = DefaultEnvUtil.getOssPubRoot();
    }

    /**
     * Relative path below an app directory: ("a.properties", "en") gives pub/i18n/en/a.properties
     * with the platform separator.
     */
    private static String getI18nPropertiesPath(String fileName, String language) {

        return getJoinPath("pub", I18N_KEY, language, fileName);
    }

    /**
     * Override location kept inside another app's directory:
     * pub/customized_pub/<appName>/pub/i18n/<language>/<fileName>, which callers join below that
     * directory.
     */
    private static String getI18nPropertiesPathExtend(String appName, String fileName, String language) {

        return getJoinPath("pub", CUSTOMED_PUB_KEY, appName, "pub", I18N_KEY, language, fileName);
    }

    private static String getPubFilePath(String fileName) {

        return getJoinPath("pub", fileName);
    }

    private static String getPubFilePathExtend(String appName, String fileName) {

        return getJoinPath("pub", CUSTOMED_PUB_KEY, appName, "pub", fileName);
    }

    /**
     * Joins the parts with File.separator, adding a separator only once something non-empty has
     * been written, so leading empty parts add no separator. ("/opt/pub", "app", "pub/a") gives
     * "/opt/pub/app/pub/a", while an empty pubRoot yields the relative "app/pub/a".
     */
    private static String getJoinPath(String... args) {
        StringBuffer retStr = new StringBuffer();
        for (String arg : args) {
            if (!retStr.toString().isEmpty()) {
                retStr.append(File.separator);
            }
            retStr.append(arg);
        }
        return retStr.toString();
    }

    /**
     * Returns the text before the first hyphen, or the whole name if there is none; "-x" gives "",
     * which callers skip.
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
     * Loads one app's i18n file: first the copy in the app's own directory, then every copy that
     * other directories hold under customized_pub/<appName>. With app-1.0 holding k=1 and ui
     * holding an override with k=2, the result holds k=2.
     */
    public static Properties getAppI18nProperties(String appName, String fileName, String language) {

        File pubPathFile = new File(pubRoot);
        File file = null;

        List<File> fileList = new LinkedList<File>();

        if (pubPathFile.exists() && pubPathFile.isDirectory()) {
            String[] allAppsName = pubPathFile.list();
            if (null != allAppsName) {
                for (int i = 0; i < allAppsName.length; i++) {
                    // An entry is the app's own when it equals appName or starts with appName and
                    // a hyphen; every other entry is probed for an override file instead.
                    if (allAppsName[i].indexOf(appName + VERSION_SEPAR) == 0 || allAppsName[i].equals(appName)) {
                        String filePath = getJoinPath(pubRoot, allAppsName[i],
                                getI18nPropertiesPath(fileName, language));
                        File tmpFile = new File(filePath);
                        if (tmpFile.exists() && tmpFile.isFile()) {
                            // If several of the app's directories hold the file, the one listed
                            // last by File.list wins, and File.list does not specify its order.
                            file = tmpFile;
                        }
                    } else {
                        String filePath = getJoinPath(pubRoot, allAppsName[i],
                                getI18nPropertiesPathExtend(appName, fileName, language));
                        File tmpFile = new File(filePath);
                        if (tmpFile.exists() && tmpFile.isFile()) {
                            fileList.add(tmpFile);
                        }
                    }
                }
            }
            if (null != file) {
                // The base file goes to the front so the override files, loaded after it, take
                // precedence on equal keys.
                fileList.add(0, file);
            }
        }
        return loadFilesList(fileList);
    }

    /**
     * Merges one i18n file across all apps. Each directory yields an app name, and every directory
     * is then probed for that name, both as owner and as override holder. All own files load
     * before all override files, and among apps the file loaded later wins on shared keys.
     */
    public static Properties getAllI18nProperties(String fileName, String language) {

        List<File> fileList = new LinkedList<File>();
        List<File> fileExtendList = new LinkedList<File>();

        File pubPathFile = new File(pubRoot);
        if (pubPathFile.exists() && pubPathFile.isDirectory()) {
            String[] allAppName = pubPathFile.list();
            if (null != allAppName) {
                for (int j = 0; j < allAppName.length; j++) {
                    String appName = getAppNameFromDirName(allAppName[j]);
                    // Entries starting with a hyphen yield an empty name and are skipped. An app
                    // spread over several directories is processed once per directory, so its
                    // files enter the lists more than once.
                    if (!appName.isEmpty()) {
                        for (int i = 0; i < allAppName.length; i++) {
                            if (allAppName[i].indexOf(appName + VERSION_SEPAR) == 0 || allAppName[i].equals(appName)) {
                                String filePath = getJoinPath(pubRoot, allAppName[i],
                                        getI18nPropertiesPath(fileName, language));
                                File tmpFile = new File(filePath);
                                if (tmpFile.exists() && tmpFile.isFile()) {
                                    fileList.add(tmpFile);
                                }
                            } else {
                                String filePath = getJoinPath(pubRoot, allAppName[i],
                                        getI18nPropertiesPathExtend(appName, fileName, language));
                                File tmpFile = new File(filePath);
                                if (tmpFile.exists() && tmpFile.isFile()) {
                                    fileExtendList.add(tmpFile);
                                }
                            }
                        }
                    }
                }
            }
            // Appending overrides after every base file lets any override beat any base file with
            // the same key, whichever app it came from.
            fileList.addAll(fileExtendList);
        }
        return loadFilesList(fileList);
    }

    /**
     * Same scheme as getAppI18nProperties for a file directly under pub: the app's own
     * pub/<fileName> first, then pub/customized_pub/<appName>/pub/<fileName> from every other
     * directory.
     */
    public static Properties getAppPubProperties(String appName, String fileName) {

        File pubPathFile = new File(pubRoot);
        File file = null;

        List<File> fileList = new LinkedList<File>();

        if (pubPathFile.exists() && pubPathFile.isDirectory()) {
            String[] allAppsName = pubPathFile.list();
            if (null != allAppsName) {
                for (int i = 0; i < allAppsName.length; i++) {
                    if (allAppsName[i].indexOf(appName + VERSION_SEPAR) == 0 || allAppsName[i].equals(appName)) {
                        String filePath = getJoinPath(pubRoot, allAppsName[i], getPubFilePath(fileName));
                        File tmpFile = new File(filePath);
                        if (tmpFile.exists() && tmpFile.isFile()) {
                            file = tmpFile;
                        }
                    } else {
                        String filePath = getJoinPath(pubRoot, allAppsName[i], getPubFilePathExtend(appName, fileName));
                        File tmpFile = new File(filePath);
                        if (tmpFile.exists() && tmpFile.isFile()) {
                            fileList.add(tmpFile);
                        }
                    }
                }
            }
            if (null != file) {
                fileList.add(0, file);
            }
        }
        return loadFilesList(fileList);
    }

    // Like getAppPubProperties, but the base file is always taken from the PortalWebsite directory
    public static Properties getAppPubPropertiesOnlyForPortal(String appName, String fileName) {

        File pubPathFile = new File(pubRoot);
        File file = null;

        List<File> fileList = new LinkedList<File>();

        if (pubPathFile.exists() && pubPathFile.isDirectory()) {
            String[] allAppsName = pubPathFile.list();
            if (null != allAppsName) {
                for (int i = 0; i < allAppsName.length; i++) {
                    // Only PortalWebsite directories supply the base file. Every other directory,
                    // including those of appName itself, is probed for an override under
                    // customized_pub/<appName>.
                    if (allAppsName[i].indexOf("PortalWebsite" + VERSION_SEPAR) == 0 || allAppsName[i]
                            .equals("PortalWebsite")) {
                        String filePath = getJoinPath(pubRoot, allAppsName[i], getPubFilePath(fileName));
                        File tmpFile = new File(filePath);
                        if (tmpFile.exists() && tmpFile.isFile()) {
                            file = tmpFile;
                        }
                    } else {
                        String filePath = getJoinPath(pubRoot, allAppsName[i], getPubFilePathExtend(appName, fileName));
                        File tmpFile = new File(filePath);
                        if (tmpFile.exists() && tmpFile.isFile()) {
                            fileList.add(tmpFile);
                        }
                    }
                }
            }
            if (null != file) {
                fileList.add(0, file);
            }
        }
        return loadFilesList(fileList);
    }

    /**
     * Pub-file counterpart of getAllI18nProperties with the same order: every own pub/<fileName>,
     * then every override, all loaded into one Properties.
     */
    public static Properties getAllPubProperties(String fileName) {

        List<File> fileList = new LinkedList<File>();
        List<File> fileExtendList = new LinkedList<File>();

        File pubPathFile = new File(pubRoot);
        if (pubPathFile.exists() && pubPathFile.isDirectory()) {
            String[] allAppNames = pubPathFile.list();
            if (null != allAppNames) {
                for (int j = 0; j < allAppNames.length; j++) {
                    String appName = getAppNameFromDirName(allAppNames[j]);
                    if (!appName.isEmpty()) {
                        for (int i = 0; i < allAppNames.length; i++) {
                            if (allAppNames[i].indexOf(appName + VERSION_SEPAR) == 0 || allAppNames[i].equals(appName)) {
                                String filePath = getJoinPath(pubRoot, allAppNames[i], getPubFilePath(fileName));
                                File tmpFile = new File(filePath);
                                if (tmpFile.exists() && tmpFile.isFile()) {
                                    fileList.add(tmpFile);
                                }
                            } else {
                                String filePath = getJoinPath(pubRoot, allAppNames[i],
                                        getPubFilePathExtend(appName, fileName));
                                File tmpFile = new File(filePath);
                                if (tmpFile.exists() && tmpFile.isFile()) {
                                    fileExtendList.add(tmpFile);
                                }
                            }
                        }
                    }
                }
            }
            fileList.addAll(fileExtendList);
        }
        return loadFilesList(fileList);
    }

    /**
     * Returns the path, as given by IOUtil.getPath, of the app's own pub/<fileName>. If several
     * app directories hold it, the last one listed wins; if none does, or the pub root is absent,
     * the result is "".
     */
    public static String getAppPubFilePath(String appName, String fileName) {
        String retStr = "";

        File pubPathFile = new File(pubRoot);

        if (pubPathFile.exists() && pubPathFile.isDirectory()) {
            String[] allAppsName = pubPathFile.list();
            if (null != allAppsName) {
                for (int i = 0; i < allAppsName.length; i++) {
                    if (allAppsName[i].indexOf(appName + VERSION_SEPAR) == 0 || allAppsName[i].equals(appName)) {
                        String filePath = getJoinPath(pubRoot, allAppsName[i], getPubFilePath(fileName));
                        File tmpFile = new File(filePath);
                        if (tmpFile.exists() && tmpFile.isFile()) {
                            retStr = IOUtil.getPath(tmpFile);
                        }
                    }
                }
            }
        }

        return retStr;
    }

    /**
     * Collects the paths of override copies of fileName for appName that other apps hold. The
     * app's own directories are skipped, and the list is empty when nothing matches.
     */
    public static List<String> getAppPubFilePathExtend(String appName, String fileName) {
        List<String> fileExtendList = new ArrayList<String>();

        File pubPathFile = new File(pubRoot);

        if (pubPathFile.exists() && pubPathFile.isDirectory()) {
            String[] allAppsName = pubPathFile.list();
            if (null != allAppsName) {
                for (int i = 0; i < allAppsName.length; i++) {
                    if (allAppsName[i].indexOf(appName + VERSION_SEPAR) == 0 || allAppsName[i].equals(appName)) {
                        continue;
                    } else {
                        String filePath = getJoinPath(pubRoot, allAppsName[i], getPubFilePathExtend(appName, fileName));
                        File tmpFile = new File(filePath);
                        if (tmpFile.exists() && tmpFile.isFile()) {
                            fileExtendList.add(IOUtil.getPath(tmpFile));
                        }
                    }
                }
            }
        }

        return fileExtendList;
    }

    /**
     * pub下fileName类型的文件列表
     */
    public static boolean getAllPubFilePath(String fileName, List<String> filePathList,
            List<String> filePathListExtend) {
        // Returns false only when a list is null; otherwise it returns true, even if the pub root
        // is missing and nothing was added. Both lists are appended to and never cleared.
        if (null == filePathList || null == filePathListExtend) {
            return false;
        }
        File pubPathFile = new File(pubRoot);
        if (pubPathFile.exists() && pubPathFile.isDirectory()) {
            String[] allAppsName = pubPathFile.list();
            if (null != allAppsName) {
                for (int j = 0; j < allAppsName.length; j++) {
                    // The outer loop derives an app name from each entry and the inner loop checks
                    // every entry against it, so paths may be added once per directory that shares
                    // that name.
                    String appName = getAppNameFromDirName(allAppsName[j]);
                    if (!appName.isEmpty()) {
                        for (int i = 0; i < allAppsName.length; i++) {
                            listAllPubFilePath(fileName, filePathList, filePathListExtend, appName, allAppsName[i]);
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * For a directory owned by appName, adds every regular file in its pub folder whose name ends
     * with fileName, so a suffix such as ".json" collects all such files. For any other directory,
     * adds the single override file pub/customized_pub/<appName>/pub/<fileName> if it exists.
     */
    private static void listAllPubFilePath(String fileName, List<String> filePathList, List<String> filePathListExtend,
            String appName, String allAppsName) {
        if (allAppsName.indexOf(appName + VERSION_SEPAR) == 0 || allAppsName.equals(appName)) {
            String path = getJoinPath(pubRoot, allAppsName, "pub");
            // The trailing separator lets listed names be appended directly to form full paths.
            path = path + File.separator;
            String[] fl = new File(path).list(new FilenameFilter() {

                @Override
                public boolean accept(File file, String fname) {
                    return fname.endsWith(fileName);
                }
            });
            if (null != fl) {
                for (String file : fl) {
                    String fullpath = path + file;
                    File tmpFile = new File(fullpath);
                    if (tmpFile.exists() && tmpFile.isFile()) {
                        filePathList.add(IOUtil.getPath(tmpFile));
                    }
                }
            }

        } else {
            String filePath = getJoinPath(pubRoot, allAppsName, getPubFilePathExtend(appName, fileName));
            File tmpFile = new File(filePath);
            if (tmpFile.exists() && tmpFile.isFile()) {
                filePathListExtend.add(IOUtil.getPath(tmpFile));
            }
        }
    }

    /**
     * Returns the app name of every entry in the pub root, one per entry in listing order. An app
     * with several versioned directories therefore appears several times, an entry starting with a
     * hyphen gives "", and plain files are included too.
     */
    public static String[] getAllAppsList() {

        String[] allAppsName = new String[0];

        File pubPathFile = new File(pubRoot);
        if (pubPathFile.exists() && pubPathFile.isDirectory()) {
            allAppsName = pubPathFile.list();
        }

        // If the pub root is a directory that cannot be listed, File.list returns null, and this
        // method then returns null rather than an empty array.
        if (null != allAppsName) {
            for (int i = 0; i < allAppsName.length; i++) {
                allAppsName[i] = getAppNameFromDirName(allAppsName[i]);
            }
        }

        return allAppsName;
    }

    /**
     * Returns the entry names under pub/i18n of the first directory owned by appName in listing
     * order. The result is an empty array when no directory is owned, and null if that folder
     * cannot be listed.
     */
    public static String[] getLanguageFromApps(String appName) {

        String[] allLanguage = new String[0];
        File pubPathFile = new File(pubRoot);
        if (pubPathFile.exists() && pubPathFile.isDirectory()) {
            String[] allAppsName = pubPathFile.list();
            if (null != allAppsName) {
                for (int i = 0; i < allAppsName.length; i++) {
                    if (allAppsName[i].indexOf(appName + VERSION_SEPAR) == 0 || allAppsName[i].equals(appName)) {
                        String filePath = getJoinPath(pubRoot, allAppsName[i], "pub", I18N_KEY);
                        File tmpFile = new File(filePath);
                        if (tmpFile.exists() && tmpFile.isDirectory()) {
                            // pub/i18n
                            allLanguage = tmpFile.list();
                        }
                        // The loop stops at the first owned directory even when it has no
                        // pub/i18n, so the languages of another version are never consulted.
                        break;
                    }
                }
            }
        }

        return allLanguage;
    }

    /**
     * Loads every file in the language folder for appName. Base content comes from
     * pub/i18n/<language> in each owned directory. Override content comes from
     * customized_pub/<name>/pub/i18n/<language> for each child of any app's customized_pub whose
     * name equals appName or starts with it and a hyphen. Overrides are merged last with putAll,
     * so they win on equal keys.
     */
    public static Properties getAppI18nResourceLanguage(String appName, String language) {

        File pubPathFile = new File(pubRoot);
        String appFilePath = "";
        List<File> fileList = new LinkedList<File>();
        List<File> customFileList = new LinkedList<File>();

        if (pubPathFile.isDirectory()) {
            String[] allAppsName = pubPathFile.list();
            if (null != allAppsName) {
                for (int i = 0; i < allAppsName.length; i++) {
                    appFilePath = getJoinPath(pubRoot, allAppsName[i]);
                    // Every directory is checked for base content and, whether or not it belongs
                    // to appName, for override content.
                    addFileList(allAppsName[i], appName, language, fileList);
                    String appCustomPath = getJoinPath(appFilePath, "pub", CUSTOMED_PUB_KEY);
                    File appCustomFile = new File(appCustomPath);
                    if (appCustomFile.isDirectory()) {
                        String[] allCustomedAppsName = new File(appCustomPath).list();
                        if (null != allCustomedAppsName) {
                            addCustomFileList(allCustomedAppsName, appName, language, appCustomPath, customFileList);
                        }
                    }
                }
            }
        }
        Properties props = loadFilesList(fileList);
        props.putAll(loadFilesList(customFileList));
        return props;
    }

    private static void addFileList(String appNameInArr, String appName, String language, List<File> fileList) {
        if (appNameInArr.indexOf(appName + VERSION_SEPAR) == 0 || appNameInArr.equals(appName)) {
            String filePath = getJoinPath(pubRoot, appNameInArr, getJoinPath("pub", I18N_KEY, language));
            File tmpFile = new File(filePath);
            if (tmpFile.exists() && tmpFile.isDirectory()) {
                // listFiles returns every entry whatever its name or type, and all of them are
                // queued for loading; entries that fail to load are logged and skipped.
                File[] appProps = tmpFile.listFiles();
                if (null != appProps && appProps.length != 0) {
                    fileList.addAll(Arrays.asList(appProps));
                }
            }
        }
    }

    private static void addCustomFileList(String[] allCustomedAppsName, String appName, String language,
            String appCustomPath, List<File> customFileList) {
        for (int j = 0; j < allCustomedAppsName.length; j++) {
            String customAppName = allCustomedAppsName[j];
            // Unlike the other override lookups, versioned names such as customized_pub/app-1.0
            // are accepted here, as well as customized_pub/app.
            if (customAppName.indexOf(appName + VERSION_SEPAR) == 0 || customAppName.equals(appName)) {
                String resDir = getJoinPath(appCustomPath, customAppName,
                        getJoinPath("pub", I18N_KEY, language));
                File resFileDir = new File(resDir);
                if (resFileDir.exists() && resFileDir.isDirectory()) {
                    File[] appProps = resFileDir.listFiles();
                    if (null != appProps && appProps.length != 0) {
                        customFileList.addAll(Arrays.asList(appProps));
                    }
                }
            }
        }
    }

    /**
     * Loads all files into one Properties in list order, so a later file replaces earlier values
     * for the same key. A null list yields an empty result.
     */
    private static Properties loadFilesList(List<File> fileList) {
        Properties retPropt = new Properties();
        if (null == fileList) {
            return retPropt;
        }
        Iterator<File> itr = fileList.iterator();
        while (itr.hasNext()) {
            Object nextObj = itr.next();

            FileInputStream instream = null;
            try {
                instream = FileUtil.getFileInputStream((File) nextObj);
                // Any exception, from opening or from parsing, is logged with the file name and
                // the remaining files still load; keys read before a parse failure stay in the
                // result.
                retPropt.load(instream);
            } catch (Exception e) {
                LOGGER.error("Loading properties file met some error." + ((File) nextObj).getName());
            } finally {
                if (instream != null) {
                    try {
                        // Closed in finally so each stream is released even after a failed load; a
                        // failure to close is only logged.
                        instream.close();
                    } catch (IOException e) {
                        LOGGER.error("close file failed.");
                    }
                }
            }
        }
        return retPropt;
    }

    /**
     * Gets the last modified time of a file.
     *
     * @param file file.
     * @return -1 If the modification time cannot be acquired.
     */
    public static long getFilelastModifiedTime(File file) {
        // A null or missing file returns -1 before any attribute is read.
        if (null == file || !file.exists()) {
            LOGGER.error("file not exists");
            return -1;
        }

        BasicFileAttributes attrs = null;
        try {
            attrs = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
        } catch (IOException ex) {
            LOGGER.error("get appConfFile lastModifiedTime error {}", ex.getMessage());
            return -1;
        }
        // The modification time is returned as milliseconds since the epoch.
        return attrs.lastModifiedTime().toMillis();

    }
}
