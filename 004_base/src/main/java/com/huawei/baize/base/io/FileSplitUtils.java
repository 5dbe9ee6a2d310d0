/*
 * Splits a source file into numbered pieces in a destination directory, sized either by a byte
 * size (optionally scaled by a unit) or by a piece count. The size and count overloads open the
 * source as a RandomAccessFile and pass it to one shared loop. The loop creates each piece through
 * FileUtils.createFile, naming it after the source with "_temp_" and an index, then copies bytes
 * through one reused 1024-byte buffer. The reader's file pointer is the state carried from piece
 * to piece. The fast variant instead copies absolute byte ranges with FileChannel.transferTo.
 */
package com.huawei.baize.base.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * 文件拆分工具类
 */
public final class FileSplitUtils {

    /**
     * Serves both as the copy buffer length and as the base for unit scaling, so a unit with pow p
     * means 1024^p bytes.
     */
    private static final int BUFFER_SIZE = 1024;

    /**
     * Indices up to this value get a leading zero, so pieces are named _temp_01 through _temp_09,
     * then _temp_10, _temp_11 and so on.
     */
    private static final int NINE = 9;

    private FileSplitUtils() {

    }

    /**
     * 根据拆分文件大小对文件进行拆分
     *
     * @param srcFile  拆分原文件
     * @param destDir  拆分后文件存放路径
     * @param length   拆分文件大小
     * @param fileUnit 拆分文件大小单位
     * @throws IOException 当文件在创建或者写入过程中发生错误抛出
     */
    public static void splitFile(Path srcFile,
                                 Path destDir,
                                 int length,
                                 FileSizeUnit fileUnit) throws IOException {
        // Piece size in bytes is length × 1024^pow; for example length 5 with a unit whose pow is
        // 2 gives 5 × 1048576 = 5242880 bytes, truncated to long by the cast.
        long splitFileSize = (long) (length * Math.pow(BUFFER_SIZE, fileUnit.getPow()));
        FileSplitUtils.splitFile(srcFile, destDir, splitFileSize);
    }

    /**
     * 根据拆分文件大小对文件进行拆分
     *
     * @param srcFile  拆分原文件
     * @param destDir  拆分后文件存放路径
     * @param fileSize 拆分文件大小
     * @throws IOException 当文件在创建或者写入过程中发生错误抛出
     */
    public static void splitFile(Path srcFile,
                                 Path destDir,
                                 long fileSize) throws IOException {
        // Try-with-resources closes the reader after the last piece is written, and also when a
        // piece fails.
        try (RandomAccessFile rafReader = new RandomAccessFile(srcFile.toFile(), "r")) {
            splitFile(rafReader, srcFile, destDir, fileSize);
        }
    }

    /**
     * 根据拆分文件个数对文件进行拆分
     *
     * @param srcFile 拆分原文件
     * @param destDir 拆分后文件存放路径
     * @param count   拆分文件个数
     * @throws IOException 当文件在创建或者写入过程中发生错误抛出
     */
    public static void splitFile(Path srcFile,
                                 Path destDir,
                                 int count) throws IOException {
        try (RandomAccessFile rafReader = new RandomAccessFile(srcFile.toFile(), "r")) {
            // Ceiling division so that count pieces cover every byte; for a 10-byte file and count
            // 3, (10 + 2) / 3 = 4, giving pieces of 4, 4 and 2 bytes.
            long length = (rafReader.length() + count - 1) / count;
            splitFile(rafReader, srcFile, destDir, length);
        }
    }

    /**
     * Each pass depends on generateTempFile advancing the shared file pointer, so the next piece
     * starts where the previous one ended and the loop stops once the pointer reaches the size.
     */
    private static void splitFile(RandomAccessFile rafReader,
                                  Path srcFile,
                                  Path destDir,
                                  long length) throws IOException {
        long size = rafReader.length();
        byte[] tempBuffer = new byte[BUFFER_SIZE];
        int index = 1;
        while (rafReader.getFilePointer() < size) {
            String indexStr = index <= NINE ? "0" + index : String.valueOf(index);
            String tempFileName = srcFile.getFileName() + "_temp_" + indexStr;
            // createFile creates missing parent directories, and an existing piece file with the
            // same name is reused rather than rejected.
            File tempFile = FileUtils.createFile(Paths.get(destDir.toString(), tempFileName)).toFile();
            generateTempFile(rafReader, tempFile, length, tempBuffer, size);
            index++;
        }
    }

    /**
     * Copies up to length bytes from the reader's current position into tempFile, ending early at
     * end of file.
     */
    private static void generateTempFile(RandomAccessFile rafReader,
                                         File tempFile,
                                         long length,
                                         byte[] buffer,
                                         long size) throws IOException {
        long tempFileSize = 0L;
        long leftFileSize = length;
        try (RandomAccessFile rafWriter = new RandomAccessFile(tempFile, "rw")) {
            while (rafReader.getFilePointer() <= size && leftFileSize > 0) {
                final int n;
                // Whole-buffer reads are used while at least 1024 bytes remain, and the final read
                // is capped at leftFileSize so a piece never exceeds length; for length 2500 the
                // reads are 1024, 1024, then 452.
                if (leftFileSize >= BUFFER_SIZE) {
                    n = rafReader.read(buffer);
                } else {
                    n = rafReader.read(buffer, 0, (int) (leftFileSize));
                }
                // A -1 result means end of file, which ends the piece early; this is how the last
                // piece comes out shorter.
                if (n == -1) {
                    break;
                }
                rafWriter.write(buffer, 0, n);

                tempFileSize += n;
                // The remainder is recomputed from bytes actually written, because read may return
                // fewer bytes than requested.
                leftFileSize = length - tempFileSize;
            }
        }
    }

    /**
     * 根据拆分文件大小对文件进行快速拆分
     *
     * @param srcFile  拆分源文件
     * @param destDir  拆分后文件的存放路径
     * @param length   拆分文件的大小
     * @param fileUnit 拆分文件大小的单位
     * @throws IOException 当文件在创建或者写入过程中发生错误抛出
     */
    public static void fastSpiltFile(Path srcFile,
                                     Path destDir,
                                     int length,
                                     FileSizeUnit fileUnit) throws IOException {
        // Same unit scaling as splitFile: length × 1024^pow bytes.
        long splitFileSize = (long) (length * Math.pow(BUFFER_SIZE, fileUnit.getPow()));
        FileSplitUtils.fastSpiltFile(srcFile, destDir, splitFileSize);
    }

    /**
     * 根据拆分文件大小对文件进行快速拆分
     *
     * @param srcFile  拆分源文件
     * @param destDir  拆分后文件的存放路径
     * @param fileSize 拆分文件大小
     * @throws IOException 当文件在创建或者写入过程中发生错误抛出
     */
    public static void fastSpiltFile(Path srcFile,
                                     Path destDir,
                                     long fileSize) throws IOException {
        // Copies by absolute channel positions, so the reader's file pointer plays no part here.
        try (RandomAccessFile srcReader = new RandomAccessFile(srcFile.toFile(), "r");
             FileChannel inputChannel = srcReader.getChannel()) {
            long startPoint = 0;
            long endPoint = 0;
            int index = 1;
            // endPoint advances by fileSize per piece; for a 10-byte file with fileSize 4, pieces
            // cover 0–4, 4–8 and 8–10, then endPoint becomes 12 and the loop ends.
            while (endPoint <= srcFile.toFile().length()) {
                String indexStr = index <= NINE ? "0" + index : String.valueOf(index);
                String tempFileName = srcFile.getFileName() + "_temp_" + indexStr;
                File tempFile = FileUtils.createFile(Paths.get(destDir.toString(), tempFileName)).toFile();
                try (RandomAccessFile tempWriter = new RandomAccessFile(tempFile, "rw");
                     FileChannel outputChannel = tempWriter.getChannel()) {
                    long position = startPoint;
                    // The end is clamped to the channel size, so the last piece takes only the
                    // bytes that remain.
                    long end = Math.min(startPoint + fileSize, inputChannel.size());
                    // transferTo may move fewer bytes than asked, so it is repeated until the
                    // whole range is copied.
                    while (position < end) {
                        position += inputChannel.transferTo(position, end - position, outputChannel);
                    }
                    startPoint += fileSize;
                    endPoint += fileSize;
                }
                index++;
            }
        }
    }
}
