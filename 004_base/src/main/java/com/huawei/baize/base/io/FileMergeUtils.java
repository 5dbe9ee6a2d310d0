package com.huawei.baize.base.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.util.List;

/**
 * 文件合并功能封装工具类。
 *
 */
public final class FileMergeUtils {

    /**
     * 输入输出缓冲区大小。
     */
    private static final int BUFFER_SIZE = 1024;

    private FileMergeUtils() {
    }

    /**
     * 合并文件。
     *
     * <p>在给定的目录下合并，合并时要求这些文件是真实文件（不是目录），而且是符合给定模式的文件名。</p>
     * <p>建议合并的文件数量不要太多。</p>
     *
     * <p>File src1 = new File("a");</p>
     * <p>File src2 = new File("b");</p>
     * <p>File dest = new File("c");</p>
     *
     * <p>File.createNewFile(src1);</p>
     * <p>File.createNewFile(dest);</p>
     *
     * <p>String str1 = "This is contents of a";</p>
     * <p>String str2 = "This is contents of b";</p>
     *
     * <p>FileUtils.writeBytes(src1, str1.getBytes());</p>
     * <p>FileUtils.writeBytes(src2, str2.getBytes());</p>
     *
     * <p>FileMergeUtils.mergeFiles(src1.toPath().getParent(), "a**", dest.toPath());</p>
     * <p>String mergedStr = FileUtils.readFileToString(dest);</p>
     * <p>assertEquals(str1 + str2, mergedStr);</p>
     *
     * @param srcDir 要合并的文件的目录
     * @param splitFileWildcard 分割文件的通配符
     * @param destFile 合并到的目标文件
     * @throws IOException 当合并过程中有IO异常发生抛出此异常
     */
    public static void mergeFiles(Path srcDir, String splitFileWildcard, Path destFile)
        throws IOException {
        // Parts are appended in listing order, and that order is not sorted. ONLY_FILE keeps
        // directories out of the merge.
        List<Path> paths = FileListUtils.list(srcDir, splitFileWildcard, FileOption.ONLY_FILE);
        mergeFiles(paths, destFile);
    }

    /**
     * 合并文件。
     *
     * <p>要求这些文件是真实文件（不是目录）。</p>
     * <p>建议合并的文件数量不要太多。</p>
     *
     * <p>File src1 = new File("a");</p>
     * <p>File src2 = new File("b");</p>
     * <p>File dest = new File("c");</p>
     *
     * <p>File.createNewFile(src1);</p>
     * <p>File.createNewFile(dest);</p>
     *
     * <p>String str1 = "This is contents of a";</p>
     * <p>String str2 = "This is contents of b";</p>
     *
     * <p>FileUtils.writeBytes(src1, str1.getBytes());</p>
     * <p>FileUtils.writeBytes(src2, str2.getBytes());</p>
     *
     * <p>FileMergeUtils.mergeFiles(Arrays.asList(src1.toPath(), src2.toPath()), dest.toPath());</p>
     * <p>String mergedStr = FileUtils.readFileToString(dest);</p>
     * <p>assertEquals(str1 + str2, mergedStr);</p>
     *
     * @param splitFiles 要合并的文件列表
     * @param destFile 合并到的目标文件
     * @throws IOException 当合并过程中有IO异常发生抛出此异常
     */
    public static void mergeFiles(List<Path> splitFiles, Path destFile) throws IOException {
        final Path destPath = FileUtils.createFile(destFile);

        // One 1024-byte buffer is reused for every part. For example, a 2500-byte part is copied
        // in reads of 1024, 1024 and 452 bytes.
        final byte[] buffer = new byte[BUFFER_SIZE];
        // Mode "rw" does not truncate. Writing starts at offset 0, and bytes beyond the merged
        // length keep their old content.
        try (RandomAccessFile rafWriter = new RandomAccessFile(destPath.toFile(), "rw")) {
            // An empty list leaves the destination created but unwritten.
            for (Path path : splitFiles) {
                try (RandomAccessFile rafReader = new RandomAccessFile(path.toFile(), "r")) {
                    // A read may return fewer bytes than the buffer holds, so only len bytes are
                    // written; -1 marks the end of the part.
                    int len = rafReader.read(buffer);
                    while (len != -1) {
                        rafWriter.write(buffer, 0, len);
                        len = rafReader.read(buffer);
                    }
                }
            }
        }
    }

    /**
     * 快速合并。
     *
     * <p>在给定的目录下合并，合并时要求这些文件是真实文件（不是目录），而且是符合给定模式的文件名。</p>
     * <p>建议合并的文件数量不要太多。</p>
     *
     * <p>File src1 = new File("a");</p>
     * <p>File src2 = new File("b");</p>
     * <p>File dest = new File("c");</p>
     *
     * <p>File.createNewFile(src1);</p>
     * <p>File.createNewFile(dest);</p>
     *
     * <p>String str1 = "This is contents of a";</p>
     * <p>String str2 = "This is contents of b";</p>
     *
     * <p>FileUtils.writeBytes(src1, str1.getBytes());</p>
     * <p>FileUtils.writeBytes(src2, str2.getBytes());</p>
     *
     * <p>FileMergeUtils.fastMergeFiles(src1.toPath().getParent(), "a**", dest.toPath());</p>
     * <p>String mergedStr = FileUtils.readFileToString(dest);</p>
     * <p>assertEquals(str1 + str2, mergedStr);</p>
     *
     * @param srcDir 要合并的文件的目录
     * @param splitFileWildcard 分割文件的通配符
     * @param destFile 合并到的目标文件
     * @throws IOException 当合并过程中有IO异常发生抛出此异常
     */
    public static void fastMergeFiles(Path srcDir, String splitFileWildcard, Path destFile)
        throws IOException {
        List<Path> paths = FileListUtils.list(srcDir, splitFileWildcard, FileOption.ONLY_FILE);
        fastMergeFiles(paths, destFile);
    }

    /**
     * 快速合并文件。
     *
     * <p>要求这些文件是真实文件（不是目录）。</p>
     * <p>建议合并的文件数量不要太多。</p>
     *
     * <p>File src1 = new File("a");</p>
     * <p>File src2 = new File("b");</p>
     * <p>File dest = new File("c");</p>
     *
     * <p>File.createNewFile(src1);</p>
     * <p>File.createNewFile(dest);</p>
     *
     * <p>String str1 = "This is contents of a";</p>
     * <p>String str2 = "This is contents of b";</p>
     *
     * <p>FileUtils.writeBytes(src1, str1.getBytes());</p>
     * <p>FileUtils.writeBytes(src2, str2.getBytes());</p>
     *
     * <p>FileMergeUtils.fastMergeFiles(Arrays.asList(src1.toPath(), src2.toPath()), dest.toPath());</p>
     * <p>String mergedStr = FileUtils.readFileToString(dest);</p>
     * <p>assertEquals(str1 + str2, mergedStr);</p>
     *
     * @param splitFiles 要合并的文件列表
     * @param destFile 合并到的目标文件
     * @throws IOException 当合并过程中有IO异常发生抛出此异常
     */
    public static void fastMergeFiles(List<Path> splitFiles, Path destFile) throws IOException {
        final Path destPath = FileUtils.createFile(destFile);

        // Try-with-resources closes the output channel first and then rafWriter.
        try (RandomAccessFile rafWriter = new RandomAccessFile(destPath.toFile(), "rw");
             FileChannel outputChannel = rafWriter.getChannel();) {
            for (Path path : splitFiles) {
                try (RandomAccessFile rafReader = new RandomAccessFile(path.toFile(), "r")) {
                    FileChannel inputChannel = rafReader.getChannel();
                    // The alias closes the input channel before its RandomAccessFile.
                    try (FileChannel readerChannel = inputChannel) {
                        // The size is taken once, so bytes appended to a part after this point are
                        // not copied.
                        long size = rafReader.length();
                        long position = 0L;
                        while (position < size) {
                            // transferTo may move fewer bytes than requested, so it is repeated
                            // until position reaches size. Each call advances the output channel's
                            // position, so parts follow one another.
                            position += inputChannel.transferTo(position, size - position, outputChannel);
                        }
                    }
                }
            }
        }
    }

}
