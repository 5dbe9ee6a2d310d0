/*
 * Reads a length-prefixed audit data file, hands its records to a RecordConsumer in batches, then
 * cuts the consumed records off the front of the file. The code assumes a layout of records, each
 * a 4-byte big-endian length followed by UTF-8 bytes, then a 4-byte record count, then a digest
 * sized by Utils.getDigestLength. loadRecord reads the count from that trailer and streams records
 * through AuditFileDataIteration. It then calls truncateRecord, which rewrites the file through a
 * temp copy with a new count and a fresh digest. The totalRecord field carries the count from
 * loadRecord into truncateRecord, so both calls share state on the instance.
 */
package com.huawei.bsp.biz.audit.gapi.local;

import com.huawei.bsp.biz.common.util.FortifyUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;

class VersionAdapterFileReader {
    private static final OssLog LOGGER = OssLogFactory.getLogger(VersionAdapterFileReader.class);
    private int totalRecord = 0;

    void loadRecord(FileInputStream inputStream, File file, FileObjectReader.RecordConsumer consumer) throws IOException {
        totalRecord = getTotalRecord(file.getCanonicalPath());
        // Files declaring more than 10000 records are left untouched, and nothing is consumed from
        // them.
        if (totalRecord > Utils.MAX_LENGTH) {
            LOGGER.warn("exceed max total length");
            return;
        }
        int consumedCount = 0;
        // Closing the iterator also closes the inputStream passed in by the caller.
        try (AuditFileDataIteration iterator = new AuditFileDataIteration(inputStream, totalRecord)) {
            List<String> logList = new ArrayList<>(Utils.BATCH_LENGTH);
            while (iterator.hasNext()) {
                // A zero length prefix makes next throw NoSuchElementException, which is not
                // caught here and leaves loadRecord without consuming the partial batch.
                Optional<String> next = iterator.next();
                next.ifPresent(logList::add);
                // An empty result (read error, oversized record, bad UTF-8) ends the loop; records
                // already collected are still consumed below.
                if (!next.isPresent()) {
                    LOGGER.warn("read file error");
                    break;
                }
                if (logList.size() == Utils.BATCH_LENGTH) {
                    // The same list is cleared and reused after each batch of 1000.
                    consumer.consume(logList, 0);
                    logList.clear();
                    consumedCount += Utils.BATCH_LENGTH;
                }
            }
            if (logList.size() > 0) {
                consumer.consume(logList, 0);
                consumedCount += logList.size();
            }
            LOGGER.warn("save [{}] logs to db successful", consumedCount);
        } catch (FileObjectReader.ConsumeException consumeException) {
            // A ConsumeException adds the count it reports, so records saved before the failure
            // are still cut from the file.
            consumedCount += consumeException.consumeCount;
        }
        /*
          消费完成数据后，从文件头删除已处理的数据，并将剩余的数据写入临时文件，然后替换原文件
         */
        if (consumedCount >= Utils.BATCH_LENGTH) {
            // Truncation runs only once at least 1000 records were consumed; a smaller count
            // leaves the file as it was.
            truncateRecord(consumedCount, file.getCanonicalPath());
        }
    }

    /**
     * Rewrites fileName without its first fromIndex records. The remaining record bytes go to
     * fileName+"temp" and the reduced count is appended. In finally, the temp file replaces the
     * original and gets a new digest, or it is deleted if an IOException stopped the copy.
     */
    private void truncateRecord(int fromIndex, String fileName) {
        boolean truncated = false;
        try (RandomAccessFile inputFile = FortifyUtil.getRandomAccessFile(fileName);
                RandomAccessFile outputFile = FortifyUtil.getRandomAccessFile(fileName + "temp");
                FileChannel outPutChanel = outputFile.getChannel();
                FileChannel fileChannel = inputFile.getChannel();) {
            if (totalRecord == 0) {
                truncated = true;
                return;
            }
            int currentPosition = 0;
            // Walks the length prefixes from offset 0; with records of 10 and 20 bytes and
            // fromIndex 2, currentPosition ends at 4+10+4+20 = 38.
            for (int i = 0; i < fromIndex; i++) {
                int logLength = getLogLength(fileChannel, currentPosition);
                currentPosition = currentPosition + 4 + logLength;
            }
            totalRecord = totalRecord - fromIndex;
            // The copy length stops before the old count and digest, so both are dropped here and
            // replaced afterwards.
            fileChannel.transferTo(currentPosition, fileChannel.size() - currentPosition - Utils.getDigestLength() - Utils.TAG_LENGTH, outPutChanel);
            // The new count is the old one minus the consumed records, for example 2500 - 2000 =
            // 500.
            ByteBuffer inputByteBuffer = ByteBuffer.wrap(Utils.intToByteArray(totalRecord));
            outPutChanel.write(inputByteBuffer);
            truncated = true;
        } catch (IOException e) {
            LOGGER.error("get log file failed");
        } finally {
            if (truncated) {
                FileUtils.deleteQuietly(FileUtils.getFile(fileName));
                Utils.rename(fileName + "temp", fileName);
                // The digest is computed over the renamed file, which by then holds records and
                // count, and is appended after them.
                writeFileDigest(fileName);
            } else {
                FileUtils.deleteQuietly(FileUtils.getFile(fileName + "temp"));
            }
        }
    }

    private int getLogLength(FileChannel fileChannel, int currentPostion) throws IOException {
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        fileChannel.read(byteBuffer, currentPostion);
        return Utils.byteArrayToInt(byteBuffer.array());
    }

    /**
     * Returns 0 when the file is no longer than the count plus digest, or when it cannot be
     * opened.
     */
    private int getTotalRecord(String fileName) {
        try (RandomAccessFile inputFile = FortifyUtil.getRandomAccessFile(fileName);
                FileChannel fileChannel = inputFile.getChannel();) {
            long fileChannelSize = fileChannel.size();
            int totalRecord = 0;
            int cutLength = Utils.TAG_LENGTH + Utils.getDigestLength();
            if (fileChannelSize > cutLength) {
                ByteBuffer buffer = ByteBuffer.allocate(4);
                // Offset example: in KMC mode cutLength is 4 + 104 = 108, so a 500-byte file has
                // its count at byte 392.
                fileChannel.read(buffer, fileChannelSize - cutLength);
                totalRecord = Utils.byteArrayToInt(buffer.array());
            }
            return totalRecord;
        } catch (IOException ex) {
            LOGGER.error("create file failed");
            return 0;
        }
    }

    private void writeFileDigest(String fileName) {
        try {
            byte[] fileDigest = DigestUtils.getKmcDigest(fileName);
            // A null or empty digest is logged and nothing is appended, so the file is left
            // without a trailing digest.
            if (ArrayUtils.isEmpty(fileDigest)) {
                LOGGER.error("digest is null or empty.");
            } else {
                writeDigest(fileName, fileDigest);
            }
        } catch (IOException e) {
            LOGGER.error("write digest failed");
        }
    }

    private void writeDigest(String file, byte[] digest) throws IOException {
        try (RandomAccessFile rafObject = FortifyUtil.getRandomAccessFile(file);
                FileChannel channel = rafObject.getChannel();) {
            long size = channel.size();
            // Positions at the end so the digest is appended rather than overwriting data.
            channel.position(size);
            ByteBuffer inputByteBuffer = ByteBuffer.wrap(digest);
            channel.write(inputByteBuffer);
        }
    }

    /**
     * Yields up to totalRecord records from the stream's current position; an element is empty
     * when its record could not be read.
     */
    private static class AuditFileDataIteration implements Iterator<Optional<String>>, AutoCloseable {
        private final FileInputStream inputStream;
        private final int totalRecord;
        private final byte[] buffer = new byte[4];
        private int readCount = 0;

        private AuditFileDataIteration(FileInputStream inputStream, int totalRecord) {
            this.inputStream = inputStream;
            this.totalRecord = totalRecord;
        }

        @Override
        public boolean hasNext() {
            // readCount grows only after a whole record is read, so a failed read never counts
            // toward the total.
            return readCount < totalRecord;
        }

        @Override
        public Optional<String> next() throws NoSuchElementException {
            try {
                IOUtils.readFully(inputStream, buffer);
                int length = Utils.byteArrayToInt(buffer);
                // Zero length is treated as the end of data and thrown out of next, not reported
                // as an empty Optional.
                if (length == 0) {
                    throw new NoSuchElementException();
                }
                if (length > Utils.CONTENT_LOG_LENGTH) {
                    LOGGER.error("log length is too long:" + length);
                    return Optional.empty();
                }
                byte[] result = new byte[length];
                // readFully throws EOFException on a short file, which the catch below turns into
                // an empty result.
                IOUtils.readFully(inputStream, result);
                readCount++;
                // Malformed UTF-8 throws CharacterCodingException, an IOException, so it also
                // yields an empty result.
                return Optional.of(Utils.byteToString(result));
            } catch (IOException e) {
                LOGGER.error("read failed", e);
                return Optional.empty();
            }
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void close() {
            try {
                if (null != inputStream) {
                    inputStream.close();
                }
            } catch (IOException e) {
                LOGGER.error("close resource faild");
            }
        }
    }
}
