/*
 * Wraps an input stream and counts the bytes consumed through read, skip and mark/reset. Once a
 * read is attempted past the limit it fails with BaizeSizeExceededIOException. A negative limit,
 * as the one-argument constructor sets, turns the check off. Close reaches the wrapped stream only
 * while propagateClose is true.
 */
package com.huawei.baize.base.io;

import com.huawei.baize.base.annotations.NotNull;

import java.io.IOException;
import java.io.InputStream;

/**
 * A restricted input stream. Specified stream can be read within the pre-defined boundary.
 */
public class BoundedInputStream extends InputStream {
    private final InputStream in;
    private final long max;
    /**
     * Bytes consumed so far. markVal keeps this value at the last mark so that reset can restore
     * it.
     */
    private long pos = 0;
    private long markVal = -1L;
    private boolean propagateClose = true;

    public BoundedInputStream(@NotNull InputStream in, long sizeInByte) {
        max = sizeInByte;
        this.in = in;
    }

    public BoundedInputStream(@NotNull InputStream in) {
        this(in, -1L);
    }

    @Override
    public int read() throws IOException {
        checkBounds();
        int result = in.read();
        pos++;
        return result;
    }

    @Override
    public int read(@NotNull byte[] buffer) throws IOException {
        return this.read(buffer, 0, buffer.length);
    }

    @Override
    public int read(@NotNull byte[] buffer, int off, int len) throws IOException {
        // At the limit one byte is probed. A stream that ends exactly at the limit reads as a
        // normal end of data, and only extra data triggers the exception.
        if (max >= 0 && pos >= max) {
            if (in.read() == -1) {
                return -1;
            }
            //bytes exceeds the limit, no longer to read
            throw new BaizeSizeExceededIOException("Input stream exceeds " + max + " bytes");
        }
        // The request is clamped to the bytes left, e.g. max 10, pos 8 and len 5 asks for only 2.
        int bytesRead = in.read(buffer, off, max >= 0 ? (int) Math.min(len, max - pos) : len);
        if (bytesRead == -1) {
            return -1;
        }
        pos += bytesRead;
        return bytesRead;
    }

    @Override
    public long skip(long num) throws IOException {
        // Skipping is clamped the same way but never throws.
        long toSkip = max >= 0 ? Math.min(num, max - pos) : num;
        long skippedBytes = in.skip(toSkip);
        pos += skippedBytes;
        return skippedBytes;
    }

    @Override
    public int available() throws IOException {
        checkBounds();
        return in.available();
    }

    @Override
    public String toString() {
        return in.toString();
    }

    @Override
    public void close() throws IOException {
        if (propagateClose) {
            in.close();
        }
    }
    @Override
    public synchronized void reset() throws IOException {
        in.reset();
        pos = markVal;
    }
    @Override
    public synchronized void mark(int readlimit) {
        in.mark(readlimit);
        markVal = pos;
    }
    @Override
    public boolean markSupported() {
        return in.markSupported();
    }
    public boolean isPropagateClose() {
        return propagateClose;
    }
    public void setPropagateClose(boolean propagateClose) {
        this.propagateClose = propagateClose;
    }
    /**
     * Used by the single-byte read and by available, which throw at the limit without probing for
     * the end of data.
     */
    private void checkBounds() throws BaizeSizeExceededIOException {
        if (max >= 0 && pos >= max) {
            //bytes exceeds the limit, no longer to read
            throw new BaizeSizeExceededIOException("Input stream exceeds " + max + " bytes");
        }
    }
}
