package com.huawei.baize.base.bytes;

import com.huawei.baize.base.common.Conditions;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Base64;

import org.apache.commons.lang3.ArrayUtils;

/**
 * @desc ByteConvertUtils
 *
 */
public final class ByteConvertUtils {

    /**
     * Mask used after each shift or read so that only the low 8 bits survive. Without it, a
     * negative byte would sign-extend into the higher bits.
     */
    private static final int BYTE_MAX = 0xff;

    private static final int SHIFT_8 = 8;

    private static final int SHORT_BYTES = 2;

    private static final int INT_BYTES = 4;

    private static final int LONG_BYTES = 8;

    /**
     * 240 is 0xF0 and selects the high nibble; 15 is 0x0F and selects the low nibble.
     */
    private static final int HIGH_OFFSET_NUM = 240;

    private static final int LOW_OFFSET_NUM = 15;

    /**
     * Lookup from nibble value 0..15 to its 4-digit binary text.
     */
    private static String[] binaryArray = {"0000", "0001", "0010", "0011",
            "0100", "0101", "0110", "0111",
            "1000", "1001", "1010", "1011",
            "1100", "1101", "1110", "1111"};

    private static String message = "index out Of bounds";

    private ByteConvertUtils() {
    }

    /**
     * shortToByteArray
     *
     * @param value value
     * @return byte[]
     */
    public static byte[] shortToByteArray(Short value) {
        byte[] bytes = new byte[SHORT_BYTES];
        // Big-endian: the high byte comes first. Unboxing a null Short throws
        // NullPointerException.
        bytes[0] = (byte) ((value >> SHIFT_8) & BYTE_MAX);
        bytes[1] = (byte) (value & BYTE_MAX);
        return bytes;
    }

    /**
     * intToByteArray
     *
     * @param value value
     * @return byte[]
     */
    public static byte[] intToByteArray(int value) {
        byte[] bytes = new byte[INT_BYTES];
        for (int i = 1; i < INT_BYTES + 1; i++) {
            // Big-endian order. For example, 0x01020304 gives {1, 2, 3, 4}.
            bytes[i - 1] = (byte) ((value >> ((INT_BYTES - i) * SHIFT_8)) & BYTE_MAX);
        }
        return bytes;
    }

    /**
     * longToByteArray
     *
     * @param value value
     * @return byte[]
     */
    public static byte[] longToByteArray(long value) {
        byte[] bytes = new byte[LONG_BYTES];
        for (int i = 1; i < LONG_BYTES + 1; i++) {
            bytes[i - 1] = (byte) ((value >> (((LONG_BYTES) - i) * SHIFT_8)) & BYTE_MAX);
        }
        return bytes;
    }

    /**
     * floatToByteArray
     *
     * @param value value
     * @return byte[]
     */
    public static byte[] floatToByteArray(float value) {
        return intToByteArray(Float.floatToIntBits(value));
    }

    /**
     * doubleToByteArray
     *
     * @param value value
     * @return byte[]
     */
    public static byte[] doubleToByteArray(double value) {
        // Raw bits keep the exact NaN payload. The float path uses floatToIntBits, which turns
        // every NaN into one canonical pattern.
        return longToByteArray(Double.doubleToRawLongBits(value));
    }

    /**
     * charToByteArray
     *
     * @param value value
     * @return byte[]
     */
    public static byte[] charToByteArray(char value) {
        byte[] bytes = new byte[2];
        bytes[0] = (byte) ((value >> SHIFT_8) & BYTE_MAX);
        bytes[1] = (byte) (value & BYTE_MAX);
        return bytes;
    }

    /**
     * booleanToByteArray
     *
     * @param value value
     * @return byte[]
     */
    public static byte[] booleanToByteArray(boolean value) {
        // Only 1 or 0 is written, but the readers below treat any non-zero byte as true.
        return value ? new byte[] {1} : new byte[] {0};
    }

    /**
     * byteArrayToBinStr
     *
     * @param bytes bytes
     * @return String
     */
    public static String byteArrayToBinStr(byte[] bytes) {
        StringBuilder res = new StringBuilder();
        for (byte b : bytes) {
            // Each byte becomes exactly 8 characters, high nibble first. For example, (byte) 0xA5
            // gives "10100101".
            int pos = (b & HIGH_OFFSET_NUM) >> 4;
            res.append(binaryArray[pos]);
            pos = b & LOW_OFFSET_NUM;
            res.append(binaryArray[pos]);
        }
        return res.toString();
    }

    /**
     * byteArrayToShort
     * @param bytes bytes
     * @return Short
     */
    public static Short byteArrayToShort(byte[] bytes) {
        // Compatibility processing bytes size = 0
        Conditions.requireArgument(ArrayUtils.getLength(bytes) >= SHORT_BYTES, message);
        // Only the first 2 bytes are read and any extra bytes are ignored. For example, {0xFF,
        // 0xFE} sums to 0xFFFE, and the cast yields -2.
        int sum = 0;
        for (int i = 0; i < SHORT_BYTES; i++) {
            sum += ((bytes[i] & BYTE_MAX) << ((SHORT_BYTES - 1 - i) * SHIFT_8));
        }
        return (short) sum;
    }

    /**
     * byteArrayToShort
     *
     * @param bytes bytes
     * @param offset offset
     * @return Short
     */
    public static Short byteArrayToShort(byte[] bytes, int offset) {
        // The check covers the upper bound only. Indexes offset and offset + 1 are read.
        Conditions.requireArgument(ArrayUtils.getLength(bytes) >= (offset + SHORT_BYTES), message);
        return (short) (((bytes[offset] & BYTE_MAX) << SHIFT_8)
                + (bytes[offset + 1] & BYTE_MAX));
    }

    /**
     * byteArrayToInt
     * @param bytes bytes
     * @return Integer
     */
    public static int byteArrayToInt(byte[] bytes) {
        // Compatibility processing bytes size = 0
        Conditions.requireArgument(ArrayUtils.getLength(bytes) >= INT_BYTES, "size={}", ArrayUtils.getLength(bytes));
        int sum = 0;
        for (int i = 1; i < INT_BYTES + 1; i++) {
            // Reads the first 4 bytes big-endian, and any extra bytes are ignored. The int
            // addition wraps, so {0xFF, 0xFF, 0xFF, 0xFF} gives -1.
            sum += ((bytes[i - 1] & BYTE_MAX) << ((INT_BYTES - i) * SHIFT_8));
        }
        return sum;
    }

    /**
     * int类型数组从offset开始到offset+4 的转换
     *
     * @param bytes bytes
     * @param offset offset
     * @return int
     */
    public static int byteArrayToInt(byte[] bytes, int offset) {
        // Compatibility processing bytes size = 0
        Conditions.requireArgument(ArrayUtils.getLength(bytes) >= INT_BYTES + offset,
                message, ArrayUtils.getLength(bytes));
        int sum = 0;
        for (int i = 1; i < INT_BYTES + 1; i++) {
            sum += ((bytes[offset + i - 1] & BYTE_MAX) << ((INT_BYTES - i) * SHIFT_8));
        }
        return sum;
    }

    /**
     * byteArrayToLong
     * @param bytes bytes
     * @return Long
     */
    public static long byteArrayToLong(byte[] bytes) {
        Conditions.requireArgument(ArrayUtils.getLength(bytes) >= LONG_BYTES,
                "size={}", ArrayUtils.getLength(bytes));
        // The first byte is not masked. Its sign extension is shifted past bit 63 and lost, so
        // only its 8 bits remain in the top position.
        long res = ((long) bytes[0]) << (SHIFT_8 * (LONG_BYTES - 1));
        for (int i = 1; i < LONG_BYTES; i++) {
            // Here the mask is required: an unmasked negative byte would set every bit above its
            // position.
            res += (long) (bytes[i] & BYTE_MAX) << ((LONG_BYTES - i - 1) * SHIFT_8);
        }
        return res;
    }

    /**
     * byteArrayToLong
     *
     * @param bytes bytes
     * @param offset offset
     * @return long
     */
    public static long byteArrayToLong(byte[] bytes, int offset) {
        Conditions.requireArgument(ArrayUtils.getLength(bytes)
                >= offset + LONG_BYTES, "size={}", ArrayUtils.getLength(bytes));
        long res = ((long) bytes[offset]) << (SHIFT_8 * (LONG_BYTES - 1));
        for (int i = 1; i < LONG_BYTES; i++) {
            res += (long) (bytes[i + offset] & BYTE_MAX) << ((LONG_BYTES - i - 1) * SHIFT_8);
        }
        return res;
    }

    /**
     * byteArrayToFloat
     * @param bytes bytes
     * @return Float
     */
    public static float byteArrayToFloat(byte[] bytes) {
        // Compatibility processing bytes size = 0
        Conditions.requireArgument(ArrayUtils.getLength(bytes) >= INT_BYTES, message);
        // Inverse of floatToByteArray, using the same big-endian layout.
        return Float.intBitsToFloat(byteArrayToInt(bytes));
    }

    /**
     * byteArrayToFloat
     * @param bytes bytes
     * @param offset offset
     * @return Float
     */
    public static float byteArrayToFloat(byte[] bytes, int offset) {
        // Compatibility processing bytes size = 0
        Conditions.requireArgument(ArrayUtils.getLength(bytes) >= INT_BYTES + offset, message);
        return Float.intBitsToFloat(byteArrayToInt(bytes, offset));
    }

    /**
     * byteArrayToDouble
     *
     * @param bytes bytes
     * @return r Double
     */
    public static double byteArrayToDouble(byte[] bytes) {
        // Compatibility processing bytes size = 0
        Conditions.requireArgument(ArrayUtils.getLength(bytes) >= LONG_BYTES, message);
        // Inverse of doubleToByteArray, so the exact bit pattern, including NaN payloads, comes
        // back.
        return Double.longBitsToDouble(byteArrayToLong(bytes));
    }

    /**
     * byteArrayToDouble
     *
     * @param bytes bytes
     * @param offset offset
     * @return r Double
     */
    public static double byteArrayToDouble(byte[] bytes, int offset) {
        Conditions.requireArgument(ArrayUtils.getLength(bytes) >= LONG_BYTES + offset, message);
        return Double.longBitsToDouble(byteArrayToLong(bytes, offset));
    }

    /**
     * byteArrayToChar
     * @param bytes bytes
     * @return Character
     */
    public static char byteArrayToChar(byte[] bytes) {
        // Compatibility processing bytes size = 0
        Conditions.requireArgument(ArrayUtils.getLength(bytes) >= 2, message);
        return (char) (((bytes[0] & BYTE_MAX) << SHIFT_8) | (bytes[1] & BYTE_MAX));
    }

    /**
     * byteArrayToChar
     *
     * @param bytes bytes
     * @param offset offset
     * @return char
     */
    public static char byteArrayToChar(byte[] bytes, int offset) {
        Conditions.requireArgument(ArrayUtils.getLength(bytes) >= 2 + offset, message);
        return (char) (((bytes[offset] & BYTE_MAX) << SHIFT_8) | (bytes[1 + offset] & BYTE_MAX));
    }

    /**
     * byteArrayToBoolean
     * @param bytes bytes
     * @return Boolean
     */
    public static boolean byteArrayToBoolean(byte[] bytes) {
        Conditions.requireArgument(ArrayUtils.getLength(bytes) >= 1, message);
        return bytes[0] != 0;
    }

    /**
     * byteArrayToBoolean
     * @param bytes bytes
     * @param offset offset
     * @return Boolean
     */
    public static boolean byteArrayToBoolean(byte[] bytes, int offset) {
        // Compatibility processing bytes size = 0
        Conditions.requireArgument(ArrayUtils.getLength(bytes) >= offset + 1, message);
        return bytes[offset] != 0;
    }

    /**
     * char -> byte[]
     *
     * @param chars chars
     * @param charsetCode charsetCode
     * @return byte[] encoded bytes
     * @throws CharacterCodingException CharacterCodingException
     */
    public static byte[] charArrayToByteArray(char[] chars, String charsetCode) throws CharacterCodingException {
        CharBuffer charBuffer = CharBuffer.wrap(chars);
        // A fresh encoder reports unmappable or malformed input as CharacterCodingException
        // instead of replacing it. An unknown charset name throws from Charset.forName.
        ByteBuffer byteBuffer = Charset.forName(charsetCode).newEncoder().encode(charBuffer);
        // Only the remaining bytes are encoded data. The backing array can be longer than that.
        byte[] byteArray = new byte[byteBuffer.remaining()];
        byteBuffer.get(byteArray, 0, byteArray.length);
        return byteArray;
    }

    /**
     * byte -> char[]
     *
     * @param bytes bytes
     * @param charsetCode charsetCode
     * @return char[] char[]
     * @throws CharacterCodingException CharacterCodingException
     */
    public static char[] byteArrayToCharArray(byte[] bytes, String charsetCode) throws CharacterCodingException {
        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
        CharBuffer charBuffer = Charset.forName(charsetCode).newDecoder().decode(byteBuffer);
        // The decoder's backing array can be larger than the decoded text, so only chars up to
        // limit are copied.
        return Arrays.copyOf(charBuffer.array(), charBuffer.limit());
    }

    /**
     * base64 encoding
     * @param bytes bytes
     * @return base64
     */
    public static String encodeToBase64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
