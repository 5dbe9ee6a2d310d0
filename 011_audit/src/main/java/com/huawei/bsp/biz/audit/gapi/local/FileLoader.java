/*
 * Parses the audit file format and picks the file a writer appends to. A file holds a 4-byte
 * version header followed by 4-byte tags: the digest flag starts a digest block over the records
 * since the previous flag, and any other tag is the byte length of the record after it. loadWriter
 * reuses the newest writable file if its version matches and it holds at least one but fewer than
 * Utils.MAX_LENGTH records; otherwise it starts a new file. Given a consumer, readForConsume hands
 * records over in batches at each digest block and skips those the index file marks as consumed.
 */
package com.huawei.bsp.biz.audit.gapi.local;

import com.huawei.bsp.biz.audit.api.AdapterFactory;
import com.huawei.bsp.biz.common.util.FortifyUtil;
import com.huawei.bsp.encrypt.cbb.CipherException;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

/**
 * File Loader
 */
class FileLoader {
    private static final OssLog LOG = OssLogFactory.getLogger(FileLoader.class);
    /**
     * Size of the version header and of every tag, whether a record length or the digest flag.
     */
    private static final int VERSION_LENGTH = 4;

    /**
     * The lock taken while counting is released before the constructor locks the file again for
     * appending. Passing loadedCount on keeps the writer's rollover check on the file's full
     * total. A result of 0 or -1 leaves the old file in place and starts a new one.
     */
    static FileObjectWriter loadWriter(File dir) throws IOException {
        Optional<File> newestFileName = getNewestFileName(dir);
        if (newestFileName.isPresent()) {
            int loadedCount = tryLoadExistingFile(newestFileName.get());
            if (loadedCount > 0) {
                return new FileObjectWriter(newestFileName.get(), loadedCount);
            }
        }
        return FileObjectWriter.createNewFileObject(dir);
    }

    /**
     * A null consumer makes loadStartIndex return Integer.MAX_VALUE, so records are only counted.
     */
    private static int loadRecord(FileInputStream inputStream, long dataLength, File file)
        throws IOException, CipherException {
        return readForConsume(inputStream, dataLength, file, null, Utils.NEW_SUPPORT_VERSION);
    }

    /**
     * total starts at the data length after the header and falls with each tag, record and digest
     * block, so the loop ends when it is used up. An IOException (short read, oversized length,
     * over 1000 pending records) hands pending records over and stops, keeping the count so far;
     * CipherException and ConsumeException propagate.
     */
    static int readForConsume(FileInputStream inputStream, long dataLength, File file,
            FileObjectReader.RecordConsumer callback, byte[] fileVersion) throws IOException, CipherException {
        byte[] tagBuffer = new byte[VERSION_LENGTH];
        int counter = 0;
        long total = dataLength;
        int byteCount = 0;
        List<byte[]> byteList = new ArrayList<>();
        List<String> readData = new ArrayList<>();
        int startIndex = loadStartIndex(callback, file);
        while (total > 0) {
            try {
                if (inputStream.read(tagBuffer) != VERSION_LENGTH) {
                    throw new IOException("tag length is not enough");
                }
                total -= VERSION_LENGTH;
                // The digest is checked over the record bytes gathered since the last flag, and
                // those accumulators are then reset. The index given to the consumer is the number
                // of records before the first pending one: with startIndex 3 and records 1 to 7 in
                // one block, records 4 to 7 are pending, counter is 7 and the index is 7 - 4 = 3.
                if (Arrays.equals(tagBuffer, Utils.DIGEST_FLAG)) {
                    total -= AdapterFactory.getAuditFileDigest().checkDigestLength(inputStream, byteList, byteCount,
                            counter, fileVersion);
                    byteList.clear();
                    byteCount = 0;
                    consumer(callback, readData, counter > startIndex, counter - readData.size());
                } else {
                    byte[] record = readRecord(inputStream, tagBuffer, counter);
                    String recordString = Utils.byteToString(record);
                    total -= record.length;
                    counter++;
                    byteCount += record.length;
                    byteList.add(record);
                    // Records numbered up to startIndex were consumed in an earlier pass, so they
                    // are counted but not collected.
                    appendRecord(callback != null, readData, recordString, counter > startIndex);
                }
            } catch (IOException io) {
                LOG.warn("readForConsume failed. reason is {}", io.getMessage());
                consumer(callback, readData, counter > startIndex, counter - readData.size());
                break;
            }
        }

        if (counter > startIndex) {
            LOG.warn("reSend [{}] logs successful from file {}", counter, file.getCanonicalFile());
        }
        return counter;
    }

    /**
     * Reads the consumed-record count that FileObjectReader stores as a 4-byte int in the index
     * file. A missing index file or a short read gives 0, so the whole file is consumed again.
     */
    private static int loadStartIndex(FileObjectReader.RecordConsumer callback, File file) {
        if (callback == null) {
            return Integer.MAX_VALUE;
        }
        File indexFile = Utils.getIndexFile(file);
        if (!indexFile.exists()) {
            return 0;
        }
        byte[] reuslt = new byte[4];
        try (FileInputStream inputStream = FileUtils.openInputStream(indexFile)) {
            if (inputStream.read(reuslt) != 4) {
                LOG.error("read index file record length not enough");
                return 0;
            }
        } catch (IOException e) {
            LOG.error("read index file failed.", e);
        }
        return Utils.byteArrayToInt(reuslt);
    }

    /**
     * This IOException lands in readForConsume's catch, which hands over the pending batch and
     * stops reading the file.
     */
    private static void appendRecord(boolean hasConsumer, List<String> readData, String record, boolean needConsume)
            throws IOException {
        if (hasConsumer && needConsume) {
            readData.add(record);
            if (readData.size() > 1000) {
                throw new IOException("tag length is not enough");
            }
        }
    }

    /**
     * The list is cleared only after consume returns; a ConsumeException leaves it untouched.
     */
    private static void consumer(FileObjectReader.RecordConsumer consumer, List<String> readData, boolean needConsume,
            int index) {
        if (consumer != null && needConsume) {
            consumer.consume(readData, index);
            readData.clear();
        }
    }

    /**
     * A length rejected by Utils.isTagLengthOverLimit never reaches the allocation; a read shorter
     * than the length is treated as truncation.
     */
    private static byte[] readRecord(FileInputStream inputStream, byte[] tagByte, int counter)
            throws IOException {
        int length = Utils.byteArrayToInt(tagByte);
        if (Utils.isTagLengthOverLimit(length)) {
            throw new IOException("record length is over limit, length is :" + length);
        }

        byte[] record = new byte[length];

        if (inputStream.read(record) != length) {
            throw new IOException("record length is not enough in count: " + counter);
        }
        return record;
    }

    /**
     * Holds the file's lock while counting, so a reader in this JVM trying the same file meanwhile
     * gets OverlappingFileLockException. Returns -1 on an incompatible version, a count at or
     * above Utils.MAX_LENGTH, or failure; a digest failure also deletes the file and its index
     * file.
     */
    private static int tryLoadExistingFile(File file) {
        try (RandomAccessFile randomAccessFile = FortifyUtil.getRandomAccessFile(file.getCanonicalPath());
             FileChannel fileChannel = randomAccessFile.getChannel();
             FileLock fileLock = fileChannel.lock();
             FileInputStream inputStream = FileUtils.openInputStream(file)) {
            byte[] version = readVersion(inputStream);
            if (!Arrays.equals(Utils.NEW_SUPPORT_VERSION, version)) {
                LOG.warn("file version is not compatible");
                return -1;
            }
            // The header was already consumed from this stream by readVersion.
            long dataLength = file.length() - VERSION_LENGTH;
            int count = loadRecord(inputStream, dataLength, file);
            if (count >= Utils.MAX_LENGTH) {
                LOG.warn("exceed max total length");
                return -1;
            }
            return count;
        } catch (IOException e) {
            LOG.error("load file failed", e);
        } catch (CipherException e) {
            LOG.error("load exist file digest failed");
            FileUtils.deleteQuietly(file);
            FileUtils.deleteQuietly(Utils.getIndexFile(file));
        } catch (OverlappingFileLockException e) {
            LOG.error("get file lock failed , it is reading");
        }
        return -1;
    }

    static byte[] readVersion(FileInputStream inputStream) {
        try {
            byte[] version = new byte[VERSION_LENGTH];
            if (inputStream.read(version) == VERSION_LENGTH) {
                return version;
            } else {
                LOG.error("read version error");
                return new byte[0];
            }
        } catch (IOException e) {
            LOG.error("read version failed", e);
            return new byte[0];
        }
    }

    /**
     * Names sort ascending and the last is taken; writer names are millisecond timestamps, so
     * among names of equal length this is the latest. A non-writable newest file or a listing
     * failure yields empty.
     */
    private static Optional<File> getNewestFileName(File dir) {
        try {
            Collection<File> files = Utils.listDataFiles(dir);
            List<String> allFileName = files.stream()
                    .map(File::getName)
                    .sorted()
                    .collect(Collectors.toList());
            if (!allFileName.isEmpty()) {
                File file = FileUtils.getFile(dir, allFileName.get(allFileName.size() - 1));
                return file.canWrite() ? Optional.of(file) : Optional.empty();
            }
            return Optional.empty();
        } catch (IllegalArgumentException e) {
            LOG.error("list file failed", e);
            return Optional.empty();
        }
    }
}
