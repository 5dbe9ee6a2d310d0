/*
 * Builds a byte array by appending fields, in call order, to one in-memory stream. Each field
 * carries a null marker or length prefix that the decoder reads back. Calls chain, and
 * finishAndGet returns the collected bytes and closes the stream.
 */
package com.huawei.raft.serialization.help;

import com.huawei.raft.serialization.DRSerializable;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * 序列化编码器
 */
public class SerializeEncoder {
    private final ByteArrayOutputStream bos;
    private final DataOutputStream dos;

    public SerializeEncoder() {
        bos = new ByteArrayOutputStream();
        dos = new DataOutputStream(bos);
    }

    /**
     * Writes marker byte 1 and then four bytes, so number(5) adds five bytes; read it back with
     * numberInteger.
     */
    public SerializeEncoder number(Integer value) throws IOException {
        DRCustomSerializeUtil.writeInteger(dos, value);
        return this;
    }

    /**
     * Writes marker 1 plus eight bytes, nine in all; read it back with numberLong. The overload is
     * picked by the argument's static type.
     */
    public SerializeEncoder number(Long value) throws IOException {
        DRCustomSerializeUtil.writeLong(dos, value);
        return this;
    }

    public SerializeEncoder bool(Boolean value) throws IOException {
        DRCustomSerializeUtil.writeBoolean(dos, value);
        return this;
    }

    /**
     * Writes the UTF-8 length and then the bytes: "ab" adds four length bytes plus two. Null adds
     * only int -1.
     */
    public SerializeEncoder string(String value) throws IOException {
        DRCustomSerializeUtil.writeString(dos, value);
        return this;
    }

    public SerializeEncoder bytes(byte[] value) throws IOException {
        DRCustomSerializeUtil.writeObjectBytes(dos, value);
        return this;
    }

    /**
     * Stores the constant's name as a string, so renaming a constant breaks decoding of bytes
     * written before the rename.
     */
    public SerializeEncoder enumObject(Enum<?> value) throws IOException {
        DRCustomSerializeUtil.writeEnum(dos, value);
        return this;
    }

    public SerializeEncoder msg(DRSerializable msg) throws Exception {
        DRCustomSerializeUtil.writeObject(dos, msg);
        return this;
    }

    /**
     * Writes the count, then each encoded element with its length prefix. An element encoded to
     * null is written as -1 and is dropped when read.
     */
    public <T> SerializeEncoder list(List<T> list, DRFunction<T, byte[]> encoder) throws Exception {
        DRCustomSerializeUtil.writeList(dos, list, encoder);
        return this;
    }

    public <T extends DRSerializable> SerializeEncoder list(List<T> list) throws Exception {
        DRCustomSerializeUtil.writeList(dos, list);
        return this;
    }

    public <K, V> SerializeEncoder map(Map<K, V> map, DRFunction<K, byte[]> keyEncode, DRFunction<V, byte[]> valueEncode) throws Exception {
        DRCustomSerializeUtil.writeMap(dos, map, keyEncode, valueEncode);
        return this;
    }

    /**
     * Copies the bytes before the finally block closes the stream, so the array holds every field
     * written.
     */
    public byte[] finishAndGet() throws IOException {
        try {
            return this.bos.toByteArray();
        } finally {
            dos.close();
        }
    }
}
