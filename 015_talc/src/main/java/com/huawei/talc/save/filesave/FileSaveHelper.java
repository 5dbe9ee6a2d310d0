/*
 * Resolves the application name and a base log directory from system properties, or from
 * app_define.json under APP_ROOT, then picks one numbered directory under <logDir>/talcmon for
 * this process. A directory counts as taken while another process holds the lock on its
 * talcmon.lock file. The chosen directory is locked and stamped with this PID, and the lock stays
 * open in static fields. The number is cached in dirNumber, so the first directory-based path
 * request runs the search.
 */
package com.huawei.talc.save.filesave;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.talc.config.TalcConfigure;
import com.huawei.talc.save.utils.FileCheckUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileSaveHelper {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * True when os.name is missing or contains "windows" in any case; mkdir and
     * TalcCustomAction.chmodLogFile then skip POSIX permissions.
     */
    public static boolean ISWINDOWS;
    /**
     * The probe loops in getDirNumber go on only while the probed number is at most 100, so they
     * stop after the first probe beyond 100, whatever it reports.
     */
    private static final int MAX_TRY_DIR_NUMS = 100;
    private static final String TALCMON_LOCK_FILE = "talcmon.lock";
    private static final Logger LOGGER = LoggerFactory.getLogger(FileSaveHelper.class);
    /**
     * Shared chosen number. -1 means none has been chosen, and any value of 0 or more is returned
     * directly by later calls.
     */
    private static int dirNumber = -1;
    /**
     * Holding these three keeps the chosen directory's lock open for the life of the process.
     */
    private static RandomAccessFile heldLockFile;
    private static FileChannel heldLockChannel;
    private static FileLock heldLock;
    private String appName = System.getProperty("AppName");
    private String logDir;

    static {
        String name = System.getProperty("os.name");
        if ((name != null) && (name.toLowerCase(Locale.ENGLISH).indexOf("windows") == -1)) {
            ISWINDOWS = false;
        } else {
            ISWINDOWS = true;
        }
    }

    /**
     * Tries AppName, then APP_NAME, then the "name" field of APP_ROOT/pub/app_define.json. A
     * missing field yields "" through Jackson's missing node, and a read or parse IOException also
     * yields "".
     */
    private FileSaveHelper() {
        if (appName == null) {
            appName = System.getProperty("APP_NAME");
            if (appName == null) {
                String pass = System.getProperty("APP_ROOT");
                String appDefine = FileCheckUtils.checkFilePath(pass + "/pub/app_define.json");
                try {
                    byte[] bytes = Files.readAllBytes(Paths.get(appDefine));
                    JsonNode jObj = MAPPER.readTree(new String(bytes, "UTF-8"));
                    appName = jObj.path("name").asText();
                } catch (IOException e) {
                    appName = "";
                }
            }
        }

        logDir = System.getProperty("TalcLogPath");

        // 未配置TalcLogPath时使用log.dir的上级目录
        if (logDir == null) {
            logDir = System.getProperty("log.dir") + File.separator + "..";
        }

        // Keeps appName non-null, because it is joined into every file name.
        if (appName == null) {
            appName = "";
        }
    }

    static class SingletonHolder {
        static FileSaveHelper instance = new FileSaveHelper();
    }

    public static FileSaveHelper getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Returns "" when no directory could be chosen. Example: logDir L, appName A, directory 0 and
     * postfix "talc.log" give L/talcmon/0/A_talc.log.
     */
    public String getTalcmonLogFilePath(final String postfix) {
        String logPath = getTalcmonLogDir();

        if (logPath.isEmpty()) {
            return "";
        }

        return logPath + File.separator + appName + "_" + postfix;
    }

    public String getTalcFileName(final String fileName) {
        return appName + "_" + fileName;
    }

    /**
     * When no directory is chosen, the prefix is empty and the result is File.separator followed
     * by A_fileName.
     */
    public String getTalcPatternName(final String fileName) {
        return getTalcmonLogDir() + File.separator + getTalcFileName(fileName);
    }

    public String getTalcmonLogDir() {
        int dirNum = getDirNumber();

        if (dirNum == -1) {
            return "";
        }

        return logDir + File.separator + "talcmon" + File.separator + dirNum;
    }

    /**
     * Whatever directory the search settles on has already been locked by isLocked, so later calls
     * reuse the cached number instead of probing again.
     */
    private int getDirNumber() {
        if (dirNumber >= 0) {
            return dirNumber;
        }

        File log = new File(logDir);
        // A missing or unwritable logDir returns -1 without caching, so the next call searches
        // again.
        if (!(log.exists() && log.canWrite())) {
            return -1;
        }

        String dirPath = logDir + File.separator + "talcmon";
        mkdir(dirPath);

        File[] files = new File(dirPath).listFiles(new NumeralDirFilter());
        int dir;
        if ((files == null) || (files.length == 0)) {
            // With no numbered entries yet, probes 0, 1, 2 and so on, creating each directory,
            // until one is reported free and is therefore now held.
            while (isLocked(getNumeralDir(++dirNumber)) &&  (dirNumber <= MAX_TRY_DIR_NUMS)) {
            }
            return dirNumber;
        }

        // listFiles promises no order, so the first free directory in listing order wins. While
        // every directory is taken, dirNumber tracks the highest number seen; with 0 and 1 both
        // locked, the loop below probes 2 next.
        for (File file : files) {
            dir = Integer.parseInt(file.getName());
            if (! isLocked(getNumeralDir(dir))) {
                dirNumber = dir;
                return dirNumber;
            } else if (dir > dirNumber) {
                dirNumber = dir;
            }
        }

        while (isLocked(getNumeralDir(++dirNumber)) && (dirNumber <= MAX_TRY_DIR_NUMS)) {
        }
        return dirNumber;
    }

    /**
     * Returns false after this process has locked talcmon.lock in dir, written its PID at the
     * start and moved file, channel and lock into the static fields. A ClosedChannelException also
     * reports false, and every other outcome reports true.
     */
    private boolean isLocked(final String dir) {
        boolean locked;
        FileChannel channel = null;
        FileLock lock = null;
        RandomAccessFile randomFile = null;
        String lockFilePath = dir + File.separator + TALCMON_LOCK_FILE;
        try {
            randomFile = new RandomAccessFile(lockFilePath, "rw");
            channel = randomFile.getChannel();

            // Returns null when another process holds the lock, and throws
            // OverlappingFileLockException when this JVM already holds one on the file.
            lock = channel.tryLock();

            String name = ManagementFactory.getRuntimeMXBean().getName();
            String pid = name.split("@")[0];
            long cpid = Long.parseLong(pid);
            if (lock == null) {
                locked = true;
                return locked;
            }

            ByteBuffer buf = ByteBuffer.allocate(48);
            int bytesRead = channel.read(buf);
            String fpid = "";
            if (bytesRead != -1) {
                byte[] bs = new byte[bytesRead];
                buf.flip();
                buf.get(bs);
                fpid = new String(bs, "UTF-8");
            }

            // If the file already holds this PID, the directory is reported as taken and finally
            // releases the lock just acquired.
            if (pid.equals(fpid)) {
                locked = true;
                return locked;
            }

            String newData = "" +  cpid;
            ByteBuffer buf2 = ByteBuffer.allocate(48);
            buf2.clear();
            buf2.put(newData.getBytes("UTF-8"));
            buf2.flip();
            // Writes the PID text from position 0, repeating until the buffer is drained.
            while (buf2.hasRemaining()) {
                channel.position(0L);
                channel.write(buf2);
            }
            locked = false;
            // keep the lock on the chosen directory for the life of the process
            heldLockFile = randomFile;
            heldLockChannel = channel;
            heldLock = lock;
            // Nulling the locals stops finally from closing what the static fields now own.
            randomFile = null;
            channel = null;
            lock = null;
        } catch (ClosedChannelException e) {
            locked = false;
        } catch (OverlappingFileLockException e) {
            locked = true;
        } catch (IOException e) {
            locked = true;
        } finally {
            closeResource(channel, lock, randomFile);
        }

        return locked;
    }

    /**
     * Each close is attempted separately, so one failure does not skip the others.
     */
    private void closeResource(final FileChannel channel, final FileLock lock, final RandomAccessFile randomFile) {
        if (lock != null) {
            try {
                lock.close();
            } catch (IOException e) {
                LOGGER.error("close FileLock IOException");
            }
        }

        if (channel != null) {
            try {
                channel.close();
            } catch (IOException e) {
                LOGGER.error("close FileChannel IOException");
            }
        }

        if (randomFile != null) {
            try {
                randomFile.close();
            } catch (IOException e) {
                LOGGER.error("close RandomAccessFile IOException");
            }
        }
    }

    /**
     * Creates the directory first, so isLocked can create talcmon.lock inside it.
     */
    private String getNumeralDir(final int num) {
        String absDirPath = logDir + File.separator + "talcmon" + File.separator + num;
        mkdir(absDirPath);
        return absDirPath;
    }

    private void mkdir(final String path) {
        try {
            File file = new File(path);
            // Permissions are set only on a directory this call newly creates. An existing
            // directory, or a failed mkdirs, is left as it is.
            if (file.exists() || (!file.mkdirs())) {
                return;
            }

            if (! ISWINDOWS) {
                // Adds execute to each class that has read, so the directories can be entered. The
                // default rw-r----- becomes rwxr-x---.
                String perm = TalcConfigure.getInstance().getProprty("talc_perm_key", "rw-r-----");
                StringBuilder sb = new StringBuilder();
                if (perm.charAt(0) == 'r') {
                    sb.append(perm.substring(0, 2) + "x");
                } else {
                    sb.append(perm.substring(0, 3));
                }
                if (perm.charAt(3) == 'r') {
                    sb.append(perm.substring(3, 5) + "x");
                } else {
                    sb.append(perm.substring(3, 6));
                }
                if (perm.charAt(6) == 'r') {
                    sb.append(perm.substring(6, 8) + "x");
                } else {
                    sb.append(perm.substring(6));
                }
                Set<PosixFilePermission> perms = PosixFilePermissions.fromString(sb.toString());
                Files.setPosixFilePermissions(file.toPath(), perms);
            }
        } catch (IOException e) {
            LOGGER.error("make dir fail");
        }
    }

    /**
     * Accepts entries whose whole name parses as a BigDecimal, such as "7", and skips names such
     * as "logs".
     */
    private static class NumeralDirFilter implements FileFilter {
        @Override
        public boolean accept(final File pathname) {
            String fileName = pathname.getName();
            return isNum(fileName);
        }

        private boolean isNum(final String name) {
            try {
                new BigDecimal(name);
            } catch (NumberFormatException e) {
                return false;
            }
            return true;
        }
    }
}
