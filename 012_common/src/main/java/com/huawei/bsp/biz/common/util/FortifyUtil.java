package com.huawei.bsp.biz.common.util;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class FortifyUtil {

    public static final OssLog LOGGER = OssLogFactory.getLog(FortifyUtil.class);

    public static final int YES = 1;

    public static final int NO = 0;

    /**
     * check whether the object is a null object.
     *
     * @param obj object to check.
     * @return 1 if the object is null, otherwise 0.
     */
    public static int isNull(Object obj) {
        // Returns an int flag (YES/NO values), not a boolean.
        return obj == null ? 1 : 0;
    }

    public static String removeCharater(String src) {
        if (src == null || src.isEmpty()) {
            return "";
        }
        // Each tab, CR or LF becomes one space, so "a\r\nb" gives "a  b". Null or empty input
        // gives "".
        return src.replaceAll("[\t\r\n]", " ");
    }

    /**
     * a encapsulation method to start thread.
     *
     * @param runnable thread class.
     */
    public static void runThread(Runnable runnable) {
        Thread thd = new Thread(runnable, "thd");
        // Uncaught exceptions are logged with the thread name and exception class only. No message
        // or stack trace is logged.
        thd.setUncaughtExceptionHandler((thread, ex) -> LOGGER.error(thread.getName() + ":" + ex.getClass())
        );
        thd.start();
    }

    public static void sleepThread(long time) {
        try {
            // On interrupt it logs and returns early without rethrowing.
            Thread.sleep(time);
        } catch (InterruptedException e) {
            LOGGER.error("sleep error", e);
        }
    }

    public static Thread setDaemonThread(Runnable runnable) {
        // Returned unstarted, so the caller must call start(). As a daemon it does not keep the
        // JVM alive.
        Thread thd = new Thread(runnable, "DaemonThread");
        thd.setDaemon(true);
        thd.setUncaughtExceptionHandler((thread, exception) -> LOGGER.error(thread.getName() + ":"
                + exception.getClass())
        );
        return thd;
    }

    /**
     * instead of constructing a RandomAccessFile(String name,String mode) to prevent modification and warning.
     *
     * @param fileName file name
     * @return RandomAccessFile
     * @throws FileNotFoundException if the file cannot be opened
     */
    public static RandomAccessFile getRandomAccessFile(String fileName) throws FileNotFoundException {
        // Mode "rw" opens for reading and writing and creates the file if it is absent.
        return new RandomAccessFile(fileName, "rw");
    }

    /**
     * instead of constructing a FileOutputStream(String name,Boolean append) to prevent modification and warning.
     *
     * @param fileName file name
     * @param append whether to append to the file
     * @return FileOutputStream
     * @throws FileNotFoundException if the file cannot be opened
     */
    public static FileOutputStream getFileOutputStream(String fileName, boolean append) throws FileNotFoundException {
        return new FileOutputStream(fileName, append);
    }

    /**
     * instead of constructing a OutputStream(Path path) to prevent modification and warning.
     *
     * @param path file path
     * @return OutputStream
     * @throws IOException if the file cannot be opened
     */
    public static OutputStream getOutputStreamByPath(Path path) throws IOException {
        // Creates the file if absent and truncates existing content.
        return Files.newOutputStream(path, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE);
    }

    /**
     * instead of constructing a OutputStream(Path path) to prevent modification and warning.
     *
     * @param path file path
     * @return OutputStream
     * @throws IOException if the file cannot be opened
     */
    public static OutputStream getAppendOutputStreamByPath(Path path) throws IOException {
        // APPEND without CREATE, so opening fails if the file does not exist.
        return Files.newOutputStream(path, StandardOpenOption.APPEND);
    }

    /**
     * instead of constructing a BufferedWriter(new FileWriter(file)) to prevent modification and warning.
     *
     * @param file file to write
     * @return BufferedWriter
     * @throws IOException if the file cannot be opened
     */
    public static BufferedWriter getBufferedWriter(File file) throws IOException {
        // Always UTF-8, whatever the platform charset. Default options create or truncate the
        // file.
        return Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8);
    }
}
