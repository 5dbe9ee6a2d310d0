/*
 * Converts between hexadecimal text and bytes or UTF-8 strings. Text-to-hex encodes the string as
 * UTF-8 and emits two uppercase digits per byte. Hex-to-text turns each digit pair into one byte,
 * decodes the bytes as UTF-8 and rejects the result if it is not printable. Two private helpers
 * map a single digit to its 0–15 value and back.
 */
package com.huawei.baize.base.string;

import com.huawei.baize.base.common.Conditions;
import com.huawei.baize.base.math.DigitUtils;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 16进制字符串转换辅助类
 *
 */
final class StringHexConvertHelper {
    private StringHexConvertHelper() {
    }

    private static final int TWO = 2;

    private static final int FOUR = 4;

    private static final int NINE = 9;

    private static final int TEN = 10;

    private static final int FIFTEEN = 15;

    /**
     * These masks keep the high and the low four bits of a byte. Combined with the 4-bit shift,
     * they split a byte into its two hex digits or join two digits into one byte.
     */
    private static final int HEX_HIGH = 0xF0;

    private static final int HEX_LOW = 0x0F;

    /**
     * 16进制数字字符串转普通字符串
     *
     * @param hexStr hex string
     * @return string after being converted
     */
    static String hexStrToStr(String hexStr) throws ParseException {
        Objects.requireNonNull(hexStr);
        Conditions.requireArgument(DigitUtils.isHex(hexStr), "The hexadecimal string is not Hex.");
        String str = new String(hexStrToByteArr(hexStr), StandardCharsets.UTF_8);
        // Decoding happens before the printable check, so input that passes the hex check can
        // still fail here with a ParseException at offset 0.
        if (!StringCheckUtils.isPrintable(str)) {
            throw new ParseException("The hexadecimal string is parsed into unprintable character.",0);
        }
        return str;
    }

    /**
     * 普通字符串转16进制字符串
     *
     * @param str String
     * @return 16进制字符串，字符以ASCII码表示
     */
    static String strToHexStr(String str) {
        Objects.requireNonNull(str);
        Conditions.requireArgument(StringCheckUtils.isPrintable(str), "The string contains unprintable character.");
        return byteArrToHexStr(str.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 需要保证字符串为16进制字符串
     *
     * @param hexStr
     * @return byte[]
     */
    static byte[] hexStrToByteArr(String hexStr) {
        Objects.requireNonNull(hexStr);
        Conditions.requireArgument(DigitUtils.isHex(hexStr), "The hexadecimal string is not Hex.");
        byte[] data = hexStr.getBytes(StandardCharsets.UTF_8);
        // There is one output byte per digit pair, and the loop runs length/2 times, so with an
        // odd length the last digit is never read.
        byte[] bytes = new byte[data.length >> 1];
        int index = 0;
        for (int i = 0; index < data.length / TWO; ++index) {
            // The high digit is shifted into the top nibble and OR-ed with the low digit, e.g.
            // "7f" gives 0x70 | 0x0F = 0x7F.
            bytes[index] = (byte)((toDecByte(data[i]) << FOUR) & HEX_HIGH | toDecByte(data[i + 1]));
            i += TWO;
        }
        return bytes;
    }

    /**
     * Returns the digit's value without regard to case, and 0 for any other character.
     */
    private static byte toDecByte(byte hexBt) {
        byte bt = 0;
        if (hexBt >= '0' && hexBt <= '9') {
            bt = (byte)(hexBt - '0');
        } else if (hexBt >= 'a' && hexBt <= 'f') {
            bt = (byte)(hexBt - 'a' + TEN);
        } else if (hexBt >= 'A' && hexBt <= 'F') {
            bt = (byte)(hexBt - 'A' + TEN);
        }
        return bt;
    }

    /**
     * 字节转换成Hex字符串
     *
     * @param bytes
     * @return 字符已经转换成ASCII码表示
     */
    static String byteArrToHexStr(byte[] bytes) {
        // Both null and zero-length arrays are rejected here.
        Conditions.requireArgument(ArrayUtils.isNotEmpty(bytes), "The byte array must not be null.");
        byte[] data = new byte[bytes.length << 1];
        int index = 0;
        for (byte bt : bytes) {
            // bt widens to int, so masking with 0xF0 before the shift keeps a negative byte's sign
            // bits out, e.g. 0xA7 gives 'A' and then '7'.
            data[index++] = toHexByte((byte)((bt & HEX_HIGH) >> FOUR));
            data[index++] = toHexByte((byte)(bt & HEX_LOW));
        }
        return new String(data, StandardCharsets.UTF_8);
    }

    private static byte toHexByte(byte decBt) {
        if (decBt >= 0 && decBt <= NINE) {
            return (byte)(decBt + '0');
        } else if (decBt >= TEN && decBt <= FIFTEEN) {
            return (byte)(decBt + 'A' - TEN);
        }
        return '$';
    }
}
