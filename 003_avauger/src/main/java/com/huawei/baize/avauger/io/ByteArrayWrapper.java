/*
 * Holds a private copy of a byte array together with an offset and length. Each openStream call
 * returns a new stream over that range, so readers never share a read position and later changes
 * to the caller's array are not seen.
 */
package com.huawei.baize.avauger.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * 字节数组包装类,用于操作字节数组流.
 */
public class ByteArrayWrapper {
    final byte[] bytes;

    final int offset;

    final int length;

    public ByteArrayWrapper(byte[] bytes, int offset, int length) {
        this.bytes = Arrays.copyOf(bytes, bytes.length);
        this.offset = offset;
        this.length = length;
    }

    public ByteArrayWrapper(byte[] bytes) {
        this(bytes, 0, bytes.length);
    }

    public InputStream openStream() throws IOException {
        return new ByteArrayInputStream(bytes, offset, length);
    }
}
