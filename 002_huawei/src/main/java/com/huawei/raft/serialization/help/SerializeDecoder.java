/*
 * Reads fields back from a byte array in exactly the order an encoder wrote them. Each call
 * consumes one field from the shared stream and hands the value to a callback. Calls return this,
 * so a message's fields chain in sequence; a mismatched order or type misreads every later field.
 */
package com.huawei.raft.serialization.help;

import com.huawei.raft.serialization.DRSerializable;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.List;
import java.util.Map;

/**
 * 序列化解码器
 */
public class SerializeDecoder {
    private final DataInputStream dis;

    public SerializeDecoder(byte[] bytes) {
        this.dis = new DataInputStream(new ByteArrayInputStream(bytes));
    }

    /**
     * Reads one length-prefixed byte block, just as bytes does: a negative length yields null and
     * zero yields an empty array.
     */
    public SerializeDecoder superDecode(DRConsumer<byte[]> action) throws Exception {
        action.accept(DRCustomSerializeUtil.readObjectBytes(dis));
        return this;
    }

    public SerializeDecoder numberInteger(DRConsumer<Integer> action) throws Exception {
        action.accept(DRCustomSerializeUtil.readInteger(dis));
        return this;
    }

    public SerializeDecoder numberLong(DRConsumer<Long> action) throws Exception {
        action.accept(DRCustomSerializeUtil.readLong(dis));
        return this;
    }

    /**
     * A marker byte of -1 or lower gives null, 0 gives true, and any other value gives false.
     */
    public SerializeDecoder bool(DRConsumer<Boolean> action) throws Exception {
        action.accept(DRCustomSerializeUtil.readBoolean(dis));
        return this;
    }

    public SerializeDecoder string(DRConsumer<String> action) throws Exception {
        action.accept(DRCustomSerializeUtil.readString(dis));
        return this;
    }

    public SerializeDecoder bytes(DRConsumer<byte[]> action) throws Exception {
        action.accept(DRCustomSerializeUtil.readObjectBytes(dis));
        return this;
    }

    /**
     * A null or empty name gives null; a name not in the enum makes Enum.valueOf throw.
     */
    public <V extends Enum<V>> SerializeDecoder enumObject(DRConsumer<V> action, Class<V> clz) throws Exception {
        action.accept(DRCustomSerializeUtil.readEnum(dis, clz));
        return this;
    }

    /**
     * Null or zero-length bytes give null; otherwise the shared DRCustomSerializer decodes them
     * into clz.
     */
    public <V extends DRSerializable> SerializeDecoder msg(DRConsumer<V> action, Class<V> clz) throws Exception {
        V value = DRCustomSerializeUtil.readObject(dis, clz);
        action.accept(value);
        return this;
    }

    /**
     * Null entries are dropped, so three written items with one null come back as a list of two.
     */
    public <V> SerializeDecoder list(DRConsumer<List<V>> action, DRFunction<byte[], V> decodeHandler) throws Exception {
        action.accept(DRCustomSerializeUtil.readList(dis, decodeHandler));
        return this;
    }

    public <V extends DRSerializable> SerializeDecoder listDRSerializable(DRConsumer<List<V>> action, Class<V> clz) throws Exception {
        action.accept(DRCustomSerializeUtil.readList(dis, clz));
        return this;
    }

    /**
     * Null or empty key and value bytes become null; a repeated key keeps its last value.
     */
    public <K, V> SerializeDecoder map(DRConsumer<Map<K, V>> action, DRFunction<byte[], K> keyDecode, DRFunction<byte[], V> valueDecode) throws Exception {
        action.accept(DRCustomSerializeUtil.readMap(dis, keyDecode, valueDecode));
        return this;
    }


    /**
     * Closes the stream once the last field is read.
     */
    public void finish() throws Exception {
        dis.close();
    }

}
