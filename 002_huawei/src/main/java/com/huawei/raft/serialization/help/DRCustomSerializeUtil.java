package com.huawei.raft.serialization.help;

import com.huawei.raft.serialization.DRCustomSerializer;
import com.huawei.raft.serialization.DRSerializable;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 序列化工具包
 */
public final class DRCustomSerializeUtil {

    private static final byte ZERO_LENGTH_OBJECT_BYTE = 0;

    /**
     * The boolean encoding is inverted: true is written as 0 and false as 1. readBoolean turns 0
     * into true, any negative byte into null, and every other byte into false.
     */
    private static final byte BOOLEAN_TRUE_BYTE = 0;

    private static final byte BOOLEAN_FALSE_BYTE = 1;

    /**
     * This one-byte null marker is used by boolean, integer and long. Length-prefixed fields use
     * the int -1 instead.
     */
    public static final byte NULL_OBJECT_BYTE = -1;

    private static final int READ_CHUNK_SIZE = 8192;

    /**
     * 按声明长度分块读取字节数据，内存随实际读取的数据增长
     *
     * @param dis 字节数据流
     * @param length 声明长度
     * @return 读取到的字节数据
     * @throws IOException 异常
     */
    private static byte[] readBytes(DataInputStream dis, int length) throws IOException {
        // A small block is read into an array of its exact size in one step.
        if (length <= READ_CHUNK_SIZE) {
            byte[] bytes = new byte[length];
            dis.readFully(bytes);
            return bytes;
        }

        // A large declared length is read in chunks, so memory grows only with the bytes the
        // stream actually holds. A short stream ends in EOFException. Example: a length of 20000
        // reads 8192, then 8192, then 3616.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(READ_CHUNK_SIZE);
        byte[] buffer = new byte[READ_CHUNK_SIZE];
        int remaining = length;
        while (remaining > 0) {
            int count = Math.min(remaining, buffer.length);
            dis.readFully(buffer, 0, count);
            bos.write(buffer, 0, count);
            remaining -= count;
        }
        return bos.toByteArray();
    }

    /**
     * 内部方法，编码消息体
     *
     * @param dos        字节数据流
     * @param msg        消息体
     * @throws Exception 异常
     */
    public static void writeObject(DataOutputStream dos, DRSerializable msg) throws Exception {
        // 空消息体时，只写入-1长度标记
        if (msg == null) {
            dos.writeInt(-1);
            return;
        }

        // The encoded object is written as a length-prefixed block, so an empty encoding is
        // written as length 0.
        byte[] objBytes = msg.encode();
        writeObjectBytes(dos, objBytes);
    }

    /**
     * 内部方法，解码字节流到消息体
     *
     * @param dis 字节数据流
     * @param clz 消息类型
     * @param <T> 消息类型
     * @return  返回解码后的消息体
     * @throws Exception 异常
     */
    public static <T extends DRSerializable> T readObject(DataInputStream dis, Class<T> clz) throws Exception {
        byte[] bytes = readObjectBytes(dis);
        // Both the -1 marker and a zero-length block decode to null. An object whose encoding is
        // empty therefore reads back as null.
        if (bytes == null || bytes.length == 0) {
            return null;
        }

        return DRCustomSerializer.getInstance().decode(bytes, clz);
    }

    /**
     * 内部方法，编码字节数据
     *
     * @param dos 字节数据流
     * @param objBytes 字节数据
     * @throws IOException 异常
     */
    public static void writeObjectBytes(DataOutputStream dos, byte[] objBytes) throws IOException {
        // 空值时，只写入-1长度标记
        if (objBytes == null) {
            dos.writeInt(-1);
            return;
        }

        // 空字节数据，写入标记位，并返回
        if (objBytes.length == 0) {
            dos.writeInt(0);
            return;
        }

        // The layout is a 4-byte big-endian length, then the bytes. For example, {7, 8} becomes 00
        // 00 00 02 07 08.
        dos.writeInt(objBytes.length);
        dos.write(objBytes);
    }

    /**
     * 内部方法，解码字节数据
     *
     * @param dis 字节数据流
     * @return 返回解码后的字节数据
     * @throws IOException 异常
     */
    public static byte[] readObjectBytes(DataInputStream dis) throws IOException {
        // Any negative length, not only -1, is read as null.
        int objLength = dis.readInt();

        // 空值时，返回空
        if (objLength <= -1) {
            return null;
        }

        // 空字节数据时，返回空字节数据
        if (objLength == ZERO_LENGTH_OBJECT_BYTE) {
            // A zero length yields an empty array, which callers can tell apart from null.
            return new byte[] {};
        }

        // If fewer bytes remain than the positive length declares, EOFException is thrown.
        return readBytes(dis, objLength);
    }

    /**
     * 内部方法，编码字符串
     *
     * @param dos 字节数据流
     * @param str 字符串
     * @throws IOException 异常
     */
    public static void writeString(DataOutputStream dos, String str) throws IOException {
        // 空值时，只写入-1长度标记
        if (str == null) {
            dos.writeInt(-1);
            return;
        }

        // The length counts UTF-8 bytes, not characters, so "é" is written with length 2. An empty
        // string is written as length 0 and read back as "".
        writeObjectBytes(dos, str.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 内部方法，解码字节数据为字符串
     *
     * @param dis 字节数据流
     * @return 解码后的目标字符串
     * @throws IOException 异常
     */
    public static String readString(DataInputStream dis) throws IOException {
        // 读取字节数据
        int strLength = dis.readInt();

        // 空值时，返回空
        if (strLength <= -1) {
            return null;
        }

        // 空字节数据时，返回空字符串
        if (strLength == ZERO_LENGTH_OBJECT_BYTE) {
            return "";
        }

        byte[] strBytes = readBytes(dis, strLength);

        return new String(strBytes, StandardCharsets.UTF_8);
    }

    /**
     * 内部方法，编码布尔值
     *
     * @param dos 字节数据流
     * @param value 布尔值
     * @throws IOException 异常
     */
    public static void writeBoolean(DataOutputStream dos, Boolean value) throws IOException {
        // 空值时，只写入一个空字节
        if (value == null) {
            dos.writeByte(NULL_OBJECT_BYTE);
            return;
        }

        dos.writeByte(value ? BOOLEAN_TRUE_BYTE : BOOLEAN_FALSE_BYTE);
    }

    /**
     * 内部方法，解码字节数据为布尔值
     *
     * @param dis 字节数据流
     * @return  布尔值
     * @throws IOException 异常
     */
    public static Boolean readBoolean(DataInputStream dis) throws IOException {
        // Every negative byte, not only -1, is read as null.
        byte value = dis.readByte();

        // -1代表布尔空值
        if (value <= NULL_OBJECT_BYTE) {
            return null;
        }

        // 0代表布尔true，其他值皆为false
        if (value == BOOLEAN_TRUE_BYTE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 内部方法，编码长整型数据
     *
     * @param dos 字节数据流
     * @param value 长整型数值
     * @throws IOException 异常
     */
    public static void writeLong(DataOutputStream dos, Long value) throws IOException {
        // 空值时，只写入一个空字节
        if (value == null) {
            dos.writeByte(NULL_OBJECT_BYTE);
            return;
        }

        // 写入非空标记，并写入数值
        dos.writeByte(1);
        // A non-null long takes 9 bytes, the marker 1 plus 8 value bytes. A null long takes 1
        // byte.
        dos.writeLong(value);
    }

    /**
     * 内部方法，解码字节为长整型数据
     *
     * @param dis 字节数据流
     * @return  长整型数值
     * @throws IOException 异常
     */
    public static Long readLong(DataInputStream dis) throws IOException {
        byte value = dis.readByte();

        // -1代表空值
        if (value <= NULL_OBJECT_BYTE) {
            return null;
        }

        // Any non-negative marker means a value follows; the marker is not checked to be 1.
        return dis.readLong();
    }

    /**
     * 内部方法，编码整型数据
     *
     * @param dos 字节数据流
     * @param value 整型数值
     * @throws IOException 异常
     */
    public static void writeInteger(DataOutputStream dos, Integer value) throws IOException {
        // 空值时，只写入一个空字节
        if (value == null) {
            dos.writeByte(NULL_OBJECT_BYTE);
            return;
        }

        // 写入非空标记，并写入数值
        dos.writeByte(1);
        // A non-null integer takes 5 bytes. It must be read with readInteger, not readLong, or
        // every later field goes out of step.
        dos.writeInt(value);
    }

    /**
     * 内部方法，解码字节数据为整型数据
     *
     * @param dis 字节数据流
     * @return 整型数值
     * @throws IOException 异常
     */
    public static Integer readInteger(DataInputStream dis) throws IOException {
        byte value = dis.readByte();

        // -1代表空值
        if (value <= NULL_OBJECT_BYTE) {
            return null;
        }

        return dis.readInt();
    }

    /**
     * 内部方法，编码枚举值
     *
     * @param dos 字节数据流
     * @param value 枚举值
     * @throws IOException 异常
     */
    public static void writeEnum(DataOutputStream dos, Enum<?> value) throws IOException {
        // 空值时，只写入-1长度标记
        if (value == null) {
            dos.writeInt(-1);
            return;
        }

        // The enum is stored by name. Renaming a constant breaks old data, but reordering
        // constants does not.
        writeString(dos, value.name());
    }

    /**
     * 内部方法，解码枚举值
     *
     * @param dis 字节数据流
     * @param clz 枚举类型
     * @param <T> 枚举类型
     * @return  枚举值
     * @throws IOException 异常
     */
    public static <T extends Enum<T>> T readEnum(DataInputStream dis, Class<T> clz) throws IOException {
        String name = readString(dis);

        // 空值时，返回空
        if (name == null || name.length() == 0) {
            return null;
        }

        // A name with no matching constant throws IllegalArgumentException.
        return Enum.valueOf(clz, name);
    }

    /**
     * 内部方法，编码集合
     *
     * @param dos 字节数据流
     * @param list 消息体集合
     * @param <T> 消息体类型
     * @throws Exception 异常
     */
    public static <T extends DRSerializable> void writeList(DataOutputStream dos, List<T> list) throws Exception {
        if (list == null) {
            dos.writeInt(-1);
            return;
        }

        // The count includes null elements, and writeObject writes each of them as -1.
        dos.writeInt(list.size());
        for (T msg : list) {
            writeObject(dos, msg);
        }
    }

    /**
     * 内部方法，解码集合
     *
     * @param dis 字节数据流
     * @param clz 消息体类型
     * @param <T> 消息体
     * @return 目标消息体集合
     * @throws Exception 异常
     */
    public static <T extends DRSerializable> List<T> readList(DataInputStream dis, Class<T> clz) throws Exception {
        int listLength = dis.readInt();

        // 空值时，返回空
        if (listLength <= -1) {
            return null;
        }

        List<T> tList = new ArrayList<>();
        for (int i = 0; i < listLength; i++) {
            byte[] objBytes = readObjectBytes(dis);

            // 空值时，不添加
            if (null != objBytes) {
                // A zero-length entry is still passed to decode here, whereas readObject turns it
                // into null.
                tList.add(DRCustomSerializer.getInstance().decode(objBytes, clz));
            }
        }
        // The list can be shorter than the written count, because null entries were dropped.
        return tList;
    }

    /**
     * 内部方法，编码集合
     *
     * @param dos 字节数据流
     * @param list 消息体集合
     * @param encoder 编码方法
     * @param <T> 消息体类型
     * @throws Exception 异常
     */
    public static <T> void writeList(DataOutputStream dos, List<T> list, DRFunction<T, byte[]> encoder) throws Exception {
        if (list == null) {
            dos.writeInt(-1);
            return;
        }

        dos.writeInt(list.size());
        for (T msg : list) {
            // If the encoder returns null, it is written as -1 and readList drops it.
            writeObjectBytes(dos, encoder.apply(msg));
        }
    }

    /**
     * 内部方法，解码集合
     *
     * @param dis 字节数据流
     * @param decoder 解码方法
     * @param <T> 消息体
     * @return 目标消息体集合
     * @throws Exception 异常
     */
    public static <T> List<T> readList(DataInputStream dis, DRFunction<byte[], T> decoder) throws Exception {
        int listLength = dis.readInt();

        // 空值时，返回空
        if (listLength <= -1) {
            return null;
        }

        List<T> tList = new ArrayList<>();
        for (int i = 0; i < listLength; i++) {
            byte[] objBytes = readObjectBytes(dis);

            // 空值时不添加
            if (null != objBytes) {
                // Empty arrays still reach the decoder; only null entries are skipped.
                tList.add(decoder.apply(objBytes));
            }
        }
        return tList;
    }

    /**
     * 内部方法，编码Map
     *
     * @param dos 字节数据流
     * @param map Map。
     * @param keyEncoder Key编码方法
     * @param valueEncoder Value编码方法
     * @param <V> 值类型
     * @param <K> 键类型
     * @throws Exception 异常
     */
    public static <V, K> void writeMap(DataOutputStream dos, Map<K, V> map, DRFunction<K, byte[]> keyEncoder, DRFunction<V, byte[]> valueEncoder) throws Exception {
        if (map == null) {
            dos.writeInt(-1);
            return;
        }

        // Entries go out in the map's own iteration order. readMap rebuilds a HashMap, so that
        // order is not kept.
        dos.writeInt(map.size());
        for (Map.Entry<K, V> entry : map.entrySet()) {
            // 写入Key字节数据
            writeObjectBytes(dos, keyEncoder.apply(entry.getKey()));

            // 写入Value字节数据
            writeObjectBytes(dos, valueEncoder.apply(entry.getValue()));
        }
    }

    /**
     * 内部方法，解码Map
     *
     * @param dis 字节数据流
     * @param keyDecoder Key解码方法
     * @param valueDecoder Value解码方法
     * @param <K> 键类型
     * @param <V> 值类型
     * @return 目标数据Map
     * @throws Exception 异常
     */
    public static <K, V> Map<K, V> readMap(DataInputStream dis, DRFunction<byte[], K> keyDecoder, DRFunction<byte[], V> valueDecoder) throws Exception {
        int size = dis.readInt();

        if (size <= -1) {
            return null;
        }

        Map<K, V> map = new HashMap<>();
        for (int i = 0; i < size; i++) {
            byte[] keyBytes = readObjectBytes(dis);
            K key = null;

            // A null or empty key becomes a null key without calling the decoder, and HashMap
            // accepts it.
            if (keyBytes != null && keyBytes.length > 0) {
                key = keyDecoder.apply(keyBytes);
            }

            byte[] valueBytes = readObjectBytes(dis);
            V value = null;
            if (valueBytes != null && valueBytes.length > 0) {
                value = valueDecoder.apply(valueBytes);
            }

            // Decoded keys that collide overwrite earlier entries, so the result can hold fewer
            // entries than size.
            map.put(key, value);
        }

        return map;
    }
}
