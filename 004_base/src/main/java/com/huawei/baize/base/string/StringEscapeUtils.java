package com.huawei.baize.base.string;

import java.io.StringWriter;
import java.util.Locale;

public final class StringEscapeUtils {
    private StringEscapeUtils() {
    }
    
    private static final int VALUE_2 = 2;
    private static final int VALUE_4 = 4;
    private static final int VALUE_16 = 16;
    private static final int VALUE_32 = 32;
    private static final char VALUE_FFF = 0x0fff;
    private static final char VALUE_FF = 0x00ff;
    private static final char VALUE_7F = 0x007f;
    private static final char VALUE_F = 0x000f;
    
    public static String escape(final String str, final boolean escapeSingleQuote) {
        if (str == null) {
            return null;
        }
        StringWriter sw = new StringWriter(str.length() * VALUE_2);
        for (char c : str.toCharArray()) {
            if (c > VALUE_FFF) {
                sw.write("\\u" + charToHexString(c));
            } else if (c > VALUE_FF) {
                sw.write("\\u0" + charToHexString(c));
            } else if (c > VALUE_7F) {
                sw.write("\\u00" + charToHexString(c));
            } else if (c < VALUE_32) {
                handleEscapeLessThan32(c, sw);
            } else {
                handleEscapeLessThan32MoreThan0x7f(c, sw, escapeSingleQuote);
            }
        }
        return sw.toString();
    }
    
    public static String unescape(final String str) {
        if (str == null) {
            return null;
        }
        StringWriter sw = new StringWriter(str.length());
        StringBuilder unicode = new StringBuilder(VALUE_4);
        boolean hadSlash = false;
        boolean inUnicode = false;
        for (char c : str.toCharArray()) {
            if (inUnicode) {
                unicode.append(c);
                if (unicode.length() == VALUE_4) {
                    handleUnicodeToInt(sw, unicode);
                    unicode.setLength(0);
                    inUnicode = false;
                    hadSlash = false;
                }
            } else if (hadSlash) {
                hadSlash = false;
                inUnicode = handleUnescapeHadSlash(c, sw);
            } else if (c == '\\') {
                hadSlash = true;
            } else {
                sw.write(c);
            }
        }
        if (hadSlash) {
            sw.write('\\');
        }
        return sw.toString();
    }
    
    private static String charToHexString(final char c) {
        return Integer.toHexString(c).toUpperCase(Locale.ENGLISH);
    }
    
    private static void handleEscapeLessThan32(final char c, final StringWriter sw) {
        switch (c) {
            case '\b':
                sw.write('\\');
                sw.write('b');
                break;
            case '\n':
                sw.write('\\');
                sw.write('n');
                break;
            case '\t':
                sw.write('\\');
                sw.write('t');
                break;
            case '\f':
                sw.write('\\');
                sw.write('f');
                break;
            case '\r':
                sw.write('\\');
                sw.write('r');
                break;
            default:
                if (c > VALUE_F) {
                    sw.write("\\u00" + charToHexString(c));
                } else {
                    sw.write("\\u000" + charToHexString(c));
                }
                break;
        }
    }
    
    private static void handleEscapeLessThan32MoreThan0x7f(final char c, final StringWriter sw,
            final boolean escapeSingleQuote) {
        switch (c) {
            case '\'':
                if (escapeSingleQuote) {
                    sw.write('\\');
                }
                sw.write('\'');
                break;
            case '"':
                sw.write('\\');
                sw.write('"');
                break;
            case '\\':
                sw.write('\\');
                sw.write('\\');
                break;
            case '/':
                sw.write('/');
                break;
            default:
                sw.write(c);
                break;
        }
    }
    
    private static boolean handleUnescapeHadSlash(final char c, final StringWriter sw) {
        switch (c) {
            case 'u':
                return true;
            case 'b':
                sw.write('\b');
                break;
            case 'n':
                sw.write('\n');
                break;
            case 't':
                sw.write('\t');
                break;
            case 'f':
                sw.write('\f');
                break;
            case 'r':
                sw.write('\r');
                break;
            case '\'':
                sw.write('\'');
                break;
            case '"':
                sw.write('"');
                break;
            case '\\':
                sw.write('\\');
                break;
            default:
                sw.write('\\');
                sw.write(c);
                break;
        }
        return false;
    }
    
    private static void handleUnicodeToInt(final StringWriter sw, final StringBuilder unicode) {
        int value = Integer.parseInt(unicode.toString(), VALUE_16);
        sw.write((char) value);
    }
}
