/*
 * Drains the audit directory into a RecordConsumer in ascending name order, deleting each fully
 * read file with its index file. Each file is read under an exclusive lock; a file the writer in
 * this JVM still locks ends the pass. When the consumer stops partway with ConsumeException, its
 * count is written to the index file, from which FileLoader.loadStartIndex resumes next time.
 */
package com.huawei.bsp.biz.audit.gapi.local;

import com.huawei.bsp.biz.common.util.FortifyUtil;
import com.huawei.bsp.encrypt.cbb.CipherException;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

class FileObjectReader {
    private static final OssLog LOG = OssLogFactory.getLogger(FileObjectReader.class);
    private final File baseDir;
    private final VersionFileReader versionFileReader = new VersionFileReader();
    private final VersionAdapterFileReader versionAdpaterFileReader = new VersionAdapterFileReader();

    FileObjectReader(File baseDir) {
        this.baseDir = baseDir;
    }

    /**
     * Synchronized so two calls on this reader never overlap. An IOException skips only the
     * current file, which stays for a later pass.
     */
    synchronized void readRecords(RecordConsumer consumer) {
        Collection<File> files = Utils.listDataFiles(baseDir);
        List<String> allFileName = files.stream().map(File::getName).sorted().filter(
                file -> !file.endsWith("index")).collect(Collectors.toList());
        for (String fileName : allFileName) {
            File file = FileUtils.getFile(baseDir, fileName);
            if (!file.canRead()) {
                LOG.warn("file can not be read:{}", file);
                continue;
            }
            RandomAccessFile randomAccessFile = null;
            FileChannel fileChannel = null;
            FileLock fileLock = null;
            try (FileInputStream inputStream = FileUtils.openInputStream(file)) {
                randomAccessFile = FortifyUtil.getRandomAccessFile(file.getCanonicalPath());
                fileChannel = randomAccessFile.getChannel();
                fileLock = fileChannel.lock();
                byte[] fileVersion = versionFileReader.getFileVersion(inputStream);
                if (versionFileReader.isVersionCompatible(fileVersion)) {
                    versionFileReader.loadRecord(inputStream, file.length(), file, consumer, fileVersion);
                } else {
                    versionAdpaterFileReader.loadRecord(inputStream, file, consumer);
                }
                // Reached only when loading returns without an exception.
                FileUtils.deleteQuietly(file);
                FileUtils.deleteQuietly(Utils.getIndexFile(file));
            } catch (IOException e) {
                LOG.error("read file failed", e);
            } catch (FileObjectReader.ConsumeException e) {
                LOG.warn("write back consumeCount to index file.");
                // The data file is kept, and the next pass skips its first consumeCount records.
                writeBackCountToIndexFile(Utils.getIndexFile(file), e.consumeCount);
            } catch (CipherException e) {
                LOG.warn("digest failed when reading file.");
                FileUtils.deleteQuietly(file);
                FileUtils.deleteQuietly(Utils.getIndexFile(file));
            } catch (OverlappingFileLockException e) {
                LOG.warn("get file lock failed , it is recording");
                return;
            } finally {
                Utils.closeResource(fileLock);
                Utils.closeResource(fileChannel);
                Utils.closeResource(randomAccessFile);
            }
        }
    }

    /**
     * Unchecked, so it can leave RecordConsumer.consume without being declared by the parsing
     * code; consumeCount is the number of the file's records already consumed.
     */
    static class ConsumeException extends RuntimeException {
        int consumeCount;

        ConsumeException(String message, int consumedCount) {
            super(message);
            this.consumeCount = consumedCount;
        }
    }

    /**
     * In FileLoader.readForConsume, index is the number of records in the file before the first
     * one in readData.
     */
    interface RecordConsumer {
        void consume(List<String> readData, int index)
            throws FileObjectReader.ConsumeException;
    }

    /**
     * Opening without append truncates the index file, so it holds only this count; a failed write
     * is only logged.
     */
    private void writeBackCountToIndexFile(File file, int consumeCount) {
        try (FileOutputStream outputStream = FileUtils.openOutputStream(file)) {
            LOG.warn("consumeCount:{}", consumeCount);
            outputStream.write(Utils.intToByteArray(consumeCount));
        } catch (IOException e) {
            LOG.error("write back consume count failed.", e);
        }
    }
}
