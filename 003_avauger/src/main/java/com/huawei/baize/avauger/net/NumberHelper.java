/*
 * Parses the number parts of IP strings: hex IPv6 groups of one to four characters, and decimal
 * parts from 0 to 255 written without leading zeros. It also tests single characters for digits
 * and hex letters.
 */
package com.huawei.baize.avauger.net;

/**
 * 数字解析辅助工具.
 */
final class NumberHelper {
    private NumberHelper() {}

    private static final int HEX_SIZE = 4;

    private static final int ASCII_SIZE = 0xFF;

    private static final int RADIX_16 = 0x10;

    static int parseHex(String segment) {
        if (segment.length() > 0 && segment.length() <= HEX_SIZE) {
            return Integer.parseInt(segment, RADIX_16);
        }
        throw new NumberFormatException();
    }

    static int parseDec(String segment) {
        if (segment == null || segment.isEmpty()) {
            throw new NumberFormatException();
        }
        // "0" is allowed, but "01" and "007" are rejected.
        if (segment.length() > 1 && segment.charAt(0) == '0') {
            throw new NumberFormatException();
        }
        int number = Integer.parseInt(segment);
        // For example, "255" passes and "256" throws.
        if (number < 0 || number > ASCII_SIZE) {
            throw new NumberFormatException();
        }
        return number;
    }

    static boolean isNumberChar(char c) {
        return c >= '0' && c <= '9';
    }

    static boolean isHexChar(char c) {
        return (c >= 'a' && c <= 'f')
            || (c >= 'A' && c <= 'F');
    }
}
