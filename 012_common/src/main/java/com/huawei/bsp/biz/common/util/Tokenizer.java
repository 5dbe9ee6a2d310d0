package com.huawei.bsp.biz.common.util;

import java.util.Arrays;

/**
 * 字符串转换类
 */
public final class Tokenizer {
    /**
     * The table is indexed by character codes 0 to 31; unset slots hold (char) -1 as the marker
     * for "no short escape".
     */
    private final static char[] ESCAPES_ARRAY = new char[32];
    static {
        Arrays.fill(ESCAPES_ARRAY, (char) -1);
        ESCAPES_ARRAY['\b'] = 'b';
        ESCAPES_ARRAY['\t'] = 't';
        ESCAPES_ARRAY['\n'] = 'n';
        ESCAPES_ARRAY['\f'] = 'f';
        ESCAPES_ARRAY['\r'] = 'r';
    }

    private Tokenizer() {
    }

    /**
     * 字符串包含分隔字符时为其加上引号并转义
     * 
     * @param inputStr 输入字符串
     * @param delimStr 分隔字符集合
     * @return 转换后的字符串
     */
    public static String quoteIfNeeded(String inputStr, String delimStr) {
        // A null input or delimiter set throws NullPointerException, and an empty string is
        // returned as is; "a,b" with "," becomes "\"a,b\"".
        final int nameLen = inputStr.length();
        for (int i = 0; i < nameLen; i++) {
            char ch = inputStr.charAt(i);
            if (delimStr.indexOf(ch) >= 0) {
                return quote(inputStr);
            }
        }
        return inputStr;
    }

    private static String quote(String inputStr) {
        StringBuilder builder = new StringBuilder();
        builder.append('"');
        for (int i = 0; i < inputStr.length(); i++) {
            char cChar = inputStr.charAt(i);
            if (cChar < ' ') {
                char escapeChar = ESCAPES_ARRAY[cChar];
                if (escapeChar == (char) -1) {
                    builder.append('\\').append('u').append('0').append('0');
                    if (cChar < 16) {
                        builder.append('0');
                    }
                    builder.append(Integer.toString(cChar, 16));
                } else {
                    builder.append('\\').append(escapeChar);
                }
            } else if (cChar == '\"' || cChar == '\\') {
                builder.append('\\').append(cChar);
            } else {
                builder.append(cChar);
            }
        }
        builder.append('\"');
        return builder.toString();
    }
}
