/*
 * Factory entry points: a fresh encoder for writing, or a decoder over the given bytes.
 */
package com.huawei.raft.serialization.help;

/**
 * 序列化编解码工具<p>
 */
public class DRCustomSerializeHelp {

    public static SerializeEncoder encoder() {
        return new SerializeEncoder();
    }

    public static SerializeDecoder decoder(byte[] bytes) {
        return new SerializeDecoder(bytes);
    }
}
