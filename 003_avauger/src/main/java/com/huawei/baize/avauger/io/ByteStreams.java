/*
 * Copies one stream into another through a fixed buffer, and wraps a stream so that only a set
 * number of bytes can be read from it. copy drains its source until end of stream and leaves both
 * streams open. limit returns a LimitedInputStream whose remaining count shrinks with every byte
 * read or skipped.
 */
package com.huawei.baize.avauger.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

/**
 * 拷贝字节流工具类.
 */
public final class ByteStreams {
    private ByteStreams() {}

    private static final int BUFFER_SIZE = 8192;

    /**
     * 从from流读取内容放到to流中.
     * <p>
     *
     * @param from 源输入流
     * @param to 目标输出流
     * @return 读取的字节数
     * @throws IOException 读取失败抛出
     */
    public static long copy(InputStream from, OutputStream to) throws IOException {
        Objects.requireNonNull(from);
        Objects.requireNonNull(to);
        // Each read fills at most 8192 bytes, and only the count actually returned is written and
        // added to the total, so a short final read is handled, such as 3616 bytes at the end of a
        // 20000-byte source.
        byte[] buffer = new byte[BUFFER_SIZE];
        long total = 0;
        int read = from.read(buffer);
        while (read != -1) {
            to.write(buffer, 0, read);
            total += read;
            read = from.read(buffer);
        }
        return total;
    }

    /**
     * 对要读取的流进行大小限制
     *
     * @param in 原始输入流
     * @param limit 限制大小
     * @return 读取的流
     */
    public static InputStream limit(InputStream in, long limit) {
        return new LimitedInputStream(in, limit);
    }

    /**
     * 对读取的流进行大小限制
     */
    private static final class LimitedInputStream extends FilterInputStream {
        /**
         * Bytes still allowed to be read; reads and skips are clamped to it before they reach the
         * wrapped stream.
         */
        private long left;

        LimitedInputStream(InputStream in, long limit) {
            super(in);
            Objects.requireNonNull(in);
            if (limit < 0) {
                throw new IllegalArgumentException("limit must be non-negative");
            }
            left = limit;
        }

        @Override
        public int available() throws IOException {
            return (int) Math.min(in.available(), left);
        }

        @Override
        public int read() throws IOException {
            // Once the budget is used up, end of stream is reported even if the wrapped stream has
            // more data.
            if (left == 0) {
                return -1;
            }
            int result = in.read();
            if (result != -1) {
                --left;
            }
            return result;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (left == 0) {
                return -1;
            }
            // Shrinks the request to the remaining budget: with 10 bytes left, an 8192-byte
            // request asks the wrapped stream for only 10.
            len = (int) Math.min(len, left);
            int result = in.read(b, off, len);
            if (result != -1) {
                left -= result;
            }
            return result;
        }

        @Override
        public long skip(long n) throws IOException {
            n = Math.min(n, left);
            long skipped = in.skip(n);
            left -= skipped;
            return skipped;
        }

        /**
         * Mark and reset are refused because rewinding the wrapped stream would hand bytes back
         * without restoring left.
         */
        @Override
        public synchronized void mark(int readlimit) {
            throw new UnsupportedOperationException("Mark not supported");
        }

        @Override
        public synchronized void reset() {
            throw new UnsupportedOperationException("Reset not supported");
        }
    }
}
