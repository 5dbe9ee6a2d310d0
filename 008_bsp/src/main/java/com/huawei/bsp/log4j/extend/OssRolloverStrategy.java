/*
 * Rolls log files for a log4j2 rolling appender and compresses rolled files in the background. On
 * each rollover with an OssRollingFileManager, rollover copies that manager's settings into
 * instance fields and closes its output stream. It then either starts a new timestamped log file
 * or renames the current one to a timestamped name, and hands the directory to a two-thread pool.
 * The pool task deletes matching logs over 1 GiB and zips every other matching timestamped .log
 * except the active one, writing to a .crzip file and renaming it to .zip, while pruning the
 * oldest archives to stay within max. The task reads the strategy's fields when it runs, so it
 * sees values set by the latest rollover.
 */
package com.huawei.bsp.log4j.extend;

import com.huawei.bsp.util.FilePropertyUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Adler32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.appender.rolling.RollingFileManager;
import org.apache.logging.log4j.core.appender.rolling.RolloverDescription;
import org.apache.logging.log4j.core.appender.rolling.RolloverDescriptionImpl;
import org.apache.logging.log4j.core.appender.rolling.RolloverStrategy;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.status.StatusLogger;

/**
 * Registered under the name OSSRolloverStrategy; the plugin attribute max is passed to the factory
 * below.
 */
@Plugin(name = "OSSRolloverStrategy", category = "Core", printObject = true)
public class OssRolloverStrategy implements RolloverStrategy {

    /**
     * StatusLogger writes to log4j's internal status log rather than through configured appenders.
     */
    private static final Logger LOGGER = StatusLogger.getLogger();

    public static final String PLUGIN_NAME = "OSSRolloverStrategy";
    private static final String DEFAULT_PREFIX = "_";
    private static final String LOG_SUFFIX = ".log";
    private static final String CURRENT_ZIP_SUFFIX = ".crzip";
    private static final String ZIP_SUFFIX = ".zip";
    // the max count of threads in thread pool
    private static final int ZIP_THREAD_POOL_SIZE = 2;
    /**
     * Source of thread numbers; each new pool thread takes the next value, starting at 1.
     */
    private static final AtomicInteger THD_INDEX = new AtomicInteger(0);
    // create zip thread pool
    public static final ExecutorService ZIP_LOG_THREAD_POOL =
            Executors.newFixedThreadPool(ZIP_THREAD_POOL_SIZE, new ThreadFactory() {
                // Threads are named Pool-cmprss-logger-1, -2 and so on; the handler set below does
                // nothing, so an exception escaping a zip task ends it with no log entry.
                public Thread newThread(Runnable runnable) {
                    Thread task = new Thread(runnable);
                    int threadID = THD_INDEX.incrementAndGet();
                    task.setUncaughtExceptionHandler((thread, exception) -> {
                    });
                    task.setName("Pool-cmprss-logger-" + threadID);
                    return task;
                }
            });

    /**
     * Static, so the most recent factory call decides it for all instances.
     */
    private static boolean isWindows = false;
    /**
     * Path of the active log, taken from the manager on each rollover and replaced by
     * createNewFile in timestamp mode; the zip task uses it to skip the active file.
     */
    private String fileName;
    /**
     * Number of .zip archives kept per directory; zero or less makes rollover skip renaming and
     * zipping.
     */
    private final int max;
    /**
     * Matches the prefix, an underscore, the 17-digit stamp from createTimeStr and a .log, .zip or
     * .crzip suffix.
     */
    private Pattern fileNamePattern;
    private String zipPermission;
    private String confgFileNamePrefix;
    private boolean isNeedTimestamp = false;

    /**
     * OSSRolloverStrategy
     *
     * @param max
     *                max number of zip files to keep
     */
    OssRolloverStrategy(final int max) {
        this.max = max;
    }

    @PluginFactory
    public static OssRolloverStrategy createOSSRolloverStrategy(@PluginAttribute("max") final int max) {
        String name = getProperty("os.name");
        // A null os.name is treated as Windows, which later turns chmodZipFile into a no-op.
        if (name == null || name.toLowerCase(Locale.US).indexOf("windows") != -1) {
            // the system is windows
            isWindows = true;
        } else {
            // the system is not windows
            isWindows = false;
        }

        return new OssRolloverStrategy(max);
    }

    @Override
    public RolloverDescription rollover(RollingFileManager manager) throws SecurityException {
        // Stays the reported file name when the manager is not an OssRollingFileManager or when
        // naming is done by renaming.
        String currentFileName = manager.getFileName();
        if (manager instanceof OssRollingFileManager) {
            fileName = manager.getFileName();
            zipPermission = ((OssRollingFileManager) manager).getZipPermissions();
            isNeedTimestamp = ((OssRollingFileManager) manager).isNeedTimestamp();
            confgFileNamePrefix = ((OssRollingFileManager) manager).getConfgFileNamePrefix();
            // Rebuilt on every rollover from the manager's prefix; with prefix app it matches app_
            // followed by 17 digits and .zip.
            fileNamePattern = Pattern.compile(confgFileNamePrefix + DEFAULT_PREFIX + "[0-9]{17}\\.(log|zip|crzip)$");
            ((OssRollingFileManager) manager).closeCurOutputStream();
            // Only renaming and zipping depend on max; the output stream above is closed either
            // way.
            if (max > 0) {
                // get current path
                String currentDirName = fileName.substring(0, fileName.lastIndexOf(File.separator));
                // the log file which is rolled over
                String oldLogName = fileName;
                // Zipping is queued only if naming did not throw, and the queued task scans the
                // whole directory rather than just oldLogName.
                try {
                    // One clock reading feeds both branches: a new file is stamped with now plus 2
                    // ms, a renamed file with now plus 1 ms.
                    long currentTimeZip = System.currentTimeMillis();
                    // create a new file to write, or rename the current one
                    if (isNeedTimestamp) {
                        // In timestamp mode the new file becomes the active name reported back to
                        // log4j, while oldLogName keeps the previous path.
                        currentFileName = createNewFile(currentDirName, currentTimeZip, (OssRollingFileManager) manager);
                    } else {
                        // Otherwise the active path stays the same and its current content is
                        // moved aside under a timestamped name.
                        oldLogName = reNameAndCreateNewFile(currentDirName, currentTimeZip);
                    }
                    // compress rolled log files asynchronously
                    createZipFile(currentDirName, oldLogName);
                } catch (IOException e) {
                    LOGGER.error("roll over error!");
                    File file = new File(currentDirName + oldLogName);
                    if (file.exists() && !file.delete()) {
                        LOGGER.error("Failed to delete file" + file);
                    }

                }
            }
        }
        // append is false and both action slots are null, so log4j runs no rollover actions of its
        // own; compression happens in ZIP_LOG_THREAD_POOL instead.
        return new RolloverDescriptionImpl(currentFileName, false, null, null);

    }

    /**
     * Queues a RollingRunnable and returns at once; with two pool threads, two tasks for one
     * directory can run at the same time.
     */
    private void createZipFile(String dirPath, String oldLogName) {
        // get all files and do zip
        Runnable rollingTask = new RollingRunnable(dirPath);
        ZIP_LOG_THREAD_POOL.execute(rollingTask);
    }

    /**
     * Renames the active log to prefix plus stamp plus .log and returns that path, canonical when
     * the rename worked. If the active file is missing or the rename fails, no file changes and
     * the computed path is still returned; no new file is created here.
     */
    private String reNameAndCreateNewFile(String dirName, long currentTimeZip) throws IOException {
        // get new log current timestamp
        String newTimeSign = createTimeStr(currentTimeZip + 1L);
        // create backup log path
        String backLogFilePath = dirName + File.separator + confgFileNamePrefix + newTimeSign + LOG_SUFFIX;
        // get log file
        File oldLogFile = new File(fileName);
        File backLogFile = null;
        if (oldLogFile.exists()) {
            backLogFile = new File(backLogFilePath);
        } else {
            LOGGER.warn("log->cusAppender: old log file not exist!");
        }
        try {
            // renameTo reports failure by returning false rather than throwing.
            if (backLogFile != null && oldLogFile.renameTo(backLogFile)) {
                backLogFilePath = backLogFile.getCanonicalPath();
            }
        } catch (IOException e) {
            // Only getCanonicalPath can throw here; the already renamed file is then deleted along
            // with its content.
            LOGGER.error("get canonical path fail!");
            if (backLogFile.exists()) {
                boolean deleteResult = backLogFile.delete();
                if (!deleteResult) {
                    LOGGER.error("Failed to delete file" + backLogFile);
                }
            }
        }
        return backLogFilePath;
    }

    /**
     * Creates an empty prefix plus stamp plus .log file, then points both fileName and the manager
     * at it. A false result means the file already existed; an IOException is only logged, and the
     * paths are switched in both cases.
     */
    private String createNewFile(String dirName, long currentTimeZip, OssRollingFileManager manager)
            throws IOException {
        String newTimeSign = createTimeStr(currentTimeZip + 2L);
        // create new File
        String newFilePath = dirName + File.separator + confgFileNamePrefix + newTimeSign + LOG_SUFFIX;
        File newLogFile = new File(newFilePath);
        try {
            boolean isCreate = newLogFile.createNewFile();
            if (isCreate) {
                LOGGER.info("create new file is Ok");
            }
        } catch (IOException e) {
            LOGGER.error("create new file fail!");
        }
        fileName = newFilePath;
        manager.setCurFileName(newFilePath);
        return newFilePath;
    }

    /**
     * Background zip job for one directory; it reads fileName, confgFileNamePrefix,
     * fileNamePattern, max and zipPermission from the enclosing strategy when it runs.
     */
    private class RollingRunnable implements Runnable {
        private final String dirPath;

        private RollingRunnable(String dirPath) {
            this.dirPath = dirPath;
        }

        /**
         * Writes logFile as the only entry of a zip archive at zipFile, named after the log and
         * stamped with its modified time; a directory gets an empty entry.
         */
        private void writeZipFiles(File logFile, File zipFile) throws IOException {
            FileOutputStream fops = null;
            CheckedOutputStream csum = null;
            ZipOutputStream out = null;
            InputStream is = null;
            try {
                String logName = logFile.getName();
                fops = new FileOutputStream(zipFile);
                csum = new CheckedOutputStream(fops, new Adler32());
                out = new ZipOutputStream(new BufferedOutputStream(csum));
                ZipEntry zentry = new ZipEntry(logName);
                zentry.setSize(logFile.length());
                zentry.setTime(FilePropertyUtil.getFilelastModifiedTime(logFile));
                out.putNextEntry(zentry);
                if (!logFile.isDirectory()) {
                    is = new BufferedInputStream(new FileInputStream(logFile));
                    writeFile(is, out);
                }
            } finally {
                // Closing the zip stream finishes the archive, which must happen before
                // operationZipFile renames the .crzip file to .zip.
                closeQuietly(is);
                closeQuietly(out);
                closeQuietly(csum);
                closeQuietly(fops);
            }
        }

        /**
         * Errors are logged, not thrown, so one failing close does not stop the remaining streams
         * from closing.
         */
        private void closeQuietly(Closeable closeable) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException e) {
                    LOGGER.error("close failed!");
                }
            }
        }

        /**
         * Copies in chunks of up to 4096 bytes until read returns -1 at end of stream.
         */
        private void writeFile(InputStream in, OutputStream out) throws IOException {
            int diskCacheSize = 4096;
            byte[] buffer = new byte[diskCacheSize];
            int readLen = 0;
            while ((readLen = in.read(buffer)) > 0) {
                out.write(buffer, 0, readLen);
            }
        }

        @Override
        public void run() {
            // get current file list
            File currentDir = new File(dirPath);
            // listFiles returns null when dirPath is not a readable directory, and then the task
            // does nothing.
            File[] fileList = currentDir.listFiles();

            if (null != fileList && fileList.length >= 1) {
                Map<String, File> logFileMap = new HashMap<String, File>();
                // Also deletes any .crzip files left in the directory.
                Map<String, File> zipFileMap = filterAndGetZipFile(fileList, logFileMap);
                Set<Map.Entry<String, File>> entrySet = logFileMap.entrySet();
                // 1 * 1024 * 1024 * 1024 = 1073741824 bytes, which still fits in an int; larger
                // logs are deleted without being zipped.
                int maxLimit = 1 * 1024 * 1024 * 1024;
                for (Map.Entry<String, File> entry : entrySet) {
                    File logfile = entry.getValue();
                    if (logfile.length() > maxLimit) {
                        LOGGER.error("The file's length is more than 1G, delete this file: " + logfile.getName());
                        deleteFile(logfile);
                        continue;
                    }
                    // Keys are bare names while fileName is a full path, so a suffix test finds
                    // the active log, e.g. a path ending in /app_ plus stamp plus .log ends with
                    // its key.
                    if (fileName.endsWith(entry.getKey())) {
                        // current log file, don't do zip
                        continue;
                    }
                    // The archive name is built per log from the current time plus 5 ms, in the
                    // same 17-digit form the pattern matches.
                    String zipFilePath = dirPath + File.separator + confgFileNamePrefix
                            + createTimeStr(System.currentTimeMillis() + 5L);
                    // Create a file with the suffix: .crzip
                    File curZipFile = new File(zipFilePath + CURRENT_ZIP_SUFFIX);
                    try {
                        operationZipFile(zipFileMap, logfile, zipFilePath, curZipFile);
                        // The log is removed only once the .zip is present, so a failed write or
                        // rename keeps the log for a later run.
                        if (new File(zipFilePath + ZIP_SUFFIX).exists()) {
                            deleteFile(logfile);
                        }
                    } catch (IOException e) {
                        LOGGER.error("writeZipFiles IOException.");
                    } finally {
                        // After a successful rename the .crzip no longer exists and this does
                        // nothing; otherwise it removes the partial archive.
                        deleteFile(curZipFile);
                    }
                }
            }
        }

        /**
         * Frees room, writes the archive under the .crzip name, renames it to .zip, records it in
         * zipFileMap so later pruning in this run counts it, and applies permissions.
         */
        private void operationZipFile(Map<String, File> zipFileMap, File logfile, String zipFilePath, File curZipFile)
                throws IOException {
            boolean result;
            recoverFiles(zipFileMap);
            // check file exsits or not
            if (!curZipFile.exists() && !curZipFile.createNewFile()) {
                LOGGER.error("Failed to create new file");
            }
            // write file
            writeZipFiles(logfile, curZipFile);

            File zipFile = new File(zipFilePath + ZIP_SUFFIX);
            // A failed rename is only logged; the .zip name is still recorded in the map, and run
            // then keeps the log.
            result = curZipFile.renameTo(zipFile);
            if (!result) {
                LOGGER.error("rename error. ");
            }
            zipFileMap.put(zipFile.getName(), zipFile);
            chmodZipFile(zipFile);
        }

        private void deleteFile(File file) {
            if (file.exists() && !file.delete()) {
                LOGGER.error("Failed to delete file" + file);
            }
        }

        /**
         * Deletes the oldest archives so that at most max remain after one more is added. Names
         * share the prefix and a fixed-width stamp, so sorting them puts them in time order. With
         * max 3 and 4 archives, 4 - 3 + 1 = 2 are deleted.
         */
        private void recoverFiles(Map<String, File> zipFileMap) {
            int zipFileSize = zipFileMap.size();
            if (zipFileSize >= max) {
                List<String> tmpList = new ArrayList<String>();
                Set<String> keySet = zipFileMap.keySet();
                for (String name : keySet) {
                    tmpList.add(name);
                }

                // sort file
                Collections.sort(tmpList);

                // delete files
                int delFileSize = zipFileSize - max + 1;
                for (int i = 0; i < delFileSize; i++) {
                    File file = zipFileMap.remove(tmpList.get(i));
                    if (file.exists() && !file.delete()) {
                        LOGGER.error("Failed to delete file ");
                    }
                }
            }
        }

        /**
         * Sorts pattern-matching names by suffix: .crzip files are deleted, .zip files go into the
         * returned map and .log files into logFileMap; other names are ignored.
         */
        private Map<String, File> filterAndGetZipFile(File[] fileList, Map<String, File> logFileMap) {
            Map<String, File> tmpMap = new HashMap<String, File>();
            for (File file : fileList) {
                String fName = file.getName();
                Matcher matcher = fileNamePattern.matcher(fName);
                if (matcher.matches()) {
                    if (fName.endsWith(CURRENT_ZIP_SUFFIX)) {
                        // delete .crzip file
                        if (!file.delete()) {
                            LOGGER.error("Failed to delete file");
                        }
                    } else if (fName.endsWith(ZIP_SUFFIX)) {
                        tmpMap.put(fName, file);
                    } else if (fName.endsWith(LOG_SUFFIX)) {
                        logFileMap.put(fName, file);
                    }
                }
            }
            return tmpMap;
        }
    }

    /**
     * Skipped on Windows, when no permission string is set, or when the file is missing. The
     * string takes the nine-character rwxr-x--- form, and an IllegalArgumentException from a
     * malformed one is not caught here.
     */
    private void chmodZipFile(File fileName) {
        if (isWindows) {
            // no need to chmod if the system is windows
            return;
        }
        if (zipPermission != null && zipPermission.isEmpty() == false && fileName.exists() == true) {
            try {
                Set<PosixFilePermission> perms = PosixFilePermissions.fromString(zipPermission);
                PosixFileAttributes attr = Files.readAttributes(fileName.toPath(), PosixFileAttributes.class);
                // clear all permissions
                attr.permissions().clear();
                Files.setPosixFilePermissions(fileName.toPath(), perms);
            } catch (IOException e) {
                LOGGER.error("fmk->cfg appender chmod file permission failed!");
            }
        }
    }

    /**
     * Create Time String
     *
     * @param timeMillis
     *                time in milliseconds
     * @return String
     */
    private String createTimeStr(long timeMillis) {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe and this runs on
        // both the logging thread and pool threads. The pattern gives 4+2+2+2+2+2+3 = 17 digits in
        // the default time zone, returned after an underscore.
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String time = dateFormat.format(new Date(timeMillis));
        return "_" + time;
    }

    /**
     * get System Property
     *
     * @param key
     * @return property String
     */
    private static String getProperty(String key) {
        return System.getProperty(key);
    }
}
