/*
 * Byte constants plus two helpers that fit a big-endian byte array to a fixed length. isZeroPrefix
 * checks that trimming would drop only zero bytes, and completeBytes then trims or left-pads.
 */
package com.huawei.baize.avauger.net;

/**
 * 字节数组工具类常量池.
 */
final class ByteConstants {
    private ByteConstants() {}

    /**
     * Mask that reads a byte as an unsigned value from 0 to 255.
     */
    static final int BYTE_ANDER = 0xFF;

    static final int BYTE_SIZE = 8;

    static final int FIRST_POS = 0;

    static final int SECOND_POS = 1;

    static final int THIRD_POS = 2;

    static final int FORTH_POS = 3;

    static byte[] completeBytes(byte[] rawBytes, int byteLen) {
        if (byteLen == rawBytes.length) {
            // When the length already matches, the input array itself is returned, not a copy.
            return rawBytes;
        }
        byte[] targetBytes = new byte[byteLen];
        if (byteLen > rawBytes.length) {
            // Shorter input is right-aligned behind zeros; for example 3 bytes placed into 16 fill
            // positions 13 to 15. Longer input keeps only its last byteLen bytes.
            System.arraycopy(rawBytes, 0, targetBytes, byteLen - rawBytes.length, rawBytes.length);
        } else {
            System.arraycopy(
                rawBytes, rawBytes.length - byteLen, targetBytes, 0, byteLen);
        }
        return targetBytes;
    }

    static boolean isZeroPrefix(byte[] rawBytes, int byteLen) {
        if (byteLen >= rawBytes.length) {
            return true;
        }
        for (int i = 0; i < rawBytes.length - byteLen; i++) {
            if (rawBytes[i] != 0) {
                return false;
            }
        }
        return true;
    }
}
