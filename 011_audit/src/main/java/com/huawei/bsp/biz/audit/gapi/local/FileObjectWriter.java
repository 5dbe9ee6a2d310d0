/*
 * Appends audit records to the current file and holds an exclusive lock on it while it is open, so
 * the reader in this JVM stops at it. Each record is a 4-byte length plus its UTF-8 bytes, and
 * each batch ends with the digest flag and a digest over that batch, the layout
 * FileLoader.readForConsume parses. Once a batch brings the file to Utils.MAX_LENGTH records, the
 * writer prunes old files and continues in a new file named by the current time in milliseconds.
 */
package com.huawei.bsp.biz.audit.gapi.local;

import com.huawei.bsp.biz.audit.api.AdapterFactory;
import com.huawei.bsp.biz.common.util.FortifyUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

/**
 * file object writer
 */
class FileObjectWriter {
    private static final OssLog LOG = OssLogFactory.getLogger(FileObjectWriter.class);
    /**
     * Cap on data files in the directory, counting the new file that reset opens.
     */
    private static final int MAX_FILE_LIMIT = 100;
    private final File baseDir;
    /**
     * Records in the current file, including those FileLoader counted when an existing file was
     * reopened.
     */
    private int currentCount = 0;
    private FileOutputStream outputStream;
    private FileChannel fileChannel;
    private FileLock fileLock;
    /**
     * byteCount and byteList cover only records written since the last digest block.
     */
    private int byteCount;
    private final List<byte[]> byteList = new ArrayList<>();

    /**
     * Used by FileLoader.loadWriter after it checked the version and counted loadedCount records.
     */
    FileObjectWriter(File file, int loadedCount) throws IOException {
        this(file.getParentFile());
        outputStream = FileUtils.openOutputStream(file, true);
        RandomAccessFile randomAccessFile = FortifyUtil.getRandomAccessFile(file.getCanonicalPath());
        fileChannel = randomAccessFile.getChannel();
        fileLock = fileChannel.lock();
        this.currentCount = loadedCount;
    }

    private FileObjectWriter(File dir) {
        this.baseDir = dir;
    }

    /**
     * The new file is truncated on open and gets only the version header.
     */
    static FileObjectWriter createNewFileObject(File dir) throws IOException {
        FileObjectWriter newFileWriter = new FileObjectWriter(dir);
        File newFile = FileUtils.getFile(dir, String.valueOf(System.currentTimeMillis()));
        newFileWriter.outputStream = FileUtils.openOutputStream(newFile);
        RandomAccessFile randomAccessFile = FortifyUtil.getRandomAccessFile(newFile.getCanonicalPath());
        newFileWriter.fileChannel = randomAccessFile.getChannel();
        newFileWriter.fileLock = newFileWriter.fileChannel.lock();
        newFileWriter.addVersion();
        return newFileWriter;
    }

    /**
     * An empty list returns true without writing a digest block. The rollover check runs only
     * after the whole batch, so a file can exceed Utils.MAX_LENGTH: at MAX_LENGTH - 1 records, a
     * batch of 5 leaves MAX_LENGTH + 4. Any failure closes the streams and returns false.
     */
    boolean batchRecord(List<String> logList) {
        if (logList.isEmpty()) {
            return true;
        }
        try {
            for (String log : logList) {
                record(log.getBytes(StandardCharsets.UTF_8));
            }
            flush();
            if (currentCount >= Utils.MAX_LENGTH) {
                reset();
            }
            return true;
        } catch (Exception e) {
            close();
            LOG.error("record log failed", e);
            return false;
        }
    }

    void close() {
        Utils.closeResource(fileLock);
        Utils.closeResource(fileChannel);
        Utils.closeResource(outputStream);
    }

    private void record(byte[] data) throws IOException {
        outputStream.write(Utils.intToByteArray(data.length));
        outputStream.write(data);
        currentCount++;
        byteCount += data.length;
        byteList.add(data);
    }

    /**
     * If the digest comes back empty, only the flag is written, with no length or digest bytes.
     */
    private void flush() throws IOException {
        outputStream.write(Utils.DIGEST_FLAG);
        byte[] result = AdapterFactory.getAuditFileDigest().digestData(byteList, byteCount);
        if (result.length > 0) {
            outputStream.write(Utils.intToByteArray(result.length));
            outputStream.write(result);
        }
        byteCount = 0;
        byteList.clear();
    }

    private void addVersion() throws IOException {
        outputStream.write(Utils.NEW_SUPPORT_VERSION);
    }

    /**
     * Closing first releases the lock, so the finished file can be read. Pruning runs before the
     * new file exists, leaving room for it under MAX_FILE_LIMIT.
     */
    private void reset() throws IOException {
        close();
        currentCount = 0;
        checkFileLimit();
        File newFile = FileUtils.getFile(baseDir, String.valueOf(System.currentTimeMillis()));
        outputStream = FileUtils.openOutputStream(newFile);
        RandomAccessFile randomAccessFile = FortifyUtil.getRandomAccessFile(newFile.getCanonicalPath());
        fileChannel = randomAccessFile.getChannel();
        fileLock = fileChannel.lock();
        addVersion();
        byteCount = 0;
        byteList.clear();
    }

    /**
     * Oldest names go first, each with its index file, until MAX_FILE_LIMIT - 1 remain: with 100
     * files one is deleted, with 105 six are.
     */
    private void checkFileLimit() {
        Collection<File> files = Utils.listDataFiles(baseDir);
        List<String> allFileName = files.stream()
                .map(File::getName)
                .sorted()
                .filter(file -> !file.endsWith("index"))
                .collect(Collectors.toList());
        if (allFileName.size() >= MAX_FILE_LIMIT) {
            for (int i = 0; i <= allFileName.size() - MAX_FILE_LIMIT; i++) {
                File oldestFile = FileUtils.getFile(baseDir, allFileName.get(i));
                FileUtils.deleteQuietly(oldestFile);
                FileUtils.deleteQuietly(Utils.getIndexFile(oldestFile));
            }
        }
    }
}
