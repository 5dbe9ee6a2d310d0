package com.huawei.baize.security.misc.csv;

import com.huawei.baize.security.misc.compress.SecureFileUtils;

/**
 * csv util
 *
 */
public final class CsvChecker {
    private static final String[] SPECIAL_CHARACTERS = {"=", "+", "-", "@", "＝", "＋", "－", "＠"};

    private static final String[] KEY_WORDS = {",", "\"", "\r\n", "\n", "\r"};

    private static final String NUL_CHARACTERS_REGEX = "\\u0000";

    private static final String QUOTATION_MARK = "\"";

    private static final String REPLACEMENT_QUOTATION = "\"\"";

    private static final char CHAR_TAB = '\t';

    private static final char CHAR_SPACE = ' ';

    private CsvChecker() {
    }

    /**
     * handle special characters in csv
     *
     * @param cell csv Cell
     * @return str
     */
    public static String csvHandleStr(String cell) {
        return handleStrWithFormat(cell, CHAR_SPACE);
    }

    /**
     * handle special characters in csv
     *
     * @param cell          csv Cell
     * @param protectMethod protect Method
     * @return str
     */
    public static String csvHandleStr(String cell, ProtectMethod protectMethod) {
        String secCsvStr;
        switch (protectMethod) {
            case TAB_WITH_STANDARD_FORMAT:
                secCsvStr = handleStrWithFormat(cell, CHAR_TAB);
                break;
            case TAB_WITHOUT_STANDARD_FORMAT:
                secCsvStr = handleStrWithoutFormat(cell, CHAR_TAB);
                break;
            case SPACE_WITHOUT_STANDARD_FORMAT:
                secCsvStr = handleStrWithoutFormat(cell, CHAR_SPACE);
                break;
            case SPACE_WITH_STANDARD_FORMAT:
            default:
                secCsvStr = handleStrWithFormat(cell, CHAR_SPACE);
                break;
        }
        return secCsvStr;
    }

    private static String handleStrWithFormat(String cell, char protectCharacter) {
        StringBuilder sb = new StringBuilder();
        if (SecureFileUtils.isEmpty(cell)) {
            sb.append("");
        } else if (!isNeedCsvInjectionDefence(cell)) {
            sb.append("\"").append(containsKeyWords(cell) ? cell.replace("\"", "\"\"") : cell).append("\"");
        } else {
            sb.append('"').append(protectCharacter).append(cell.replace("\"", "\"\"")).append("\"");
        }
        return sb.toString();
    }

    private static String handleStrWithoutFormat(String cell, char protectCharacter) {
        StringBuilder sb = new StringBuilder();
        if (SecureFileUtils.isEmpty(cell)) {
            sb.append("");
        } else if (!isNeedCsvInjectionDefence(cell)) {
            sb.append(containsKeyWords(cell) ? cell.replace("\"", "\"\"") : cell);
        } else {
            sb.append(protectCharacter).append(cell.replace("\"", "\"\""));
        }
        return sb.toString();
    }

    private static boolean isNeedCsvInjectionDefence(String str) {
        String strWithoutNul = str.replaceAll("\\u0000", "");
        for (String specialCharacter : SPECIAL_CHARACTERS) {
            if (strWithoutNul.startsWith(specialCharacter)) {
                return true;
            }
        }
        return false;
    }

    private static boolean containsKeyWords(String str) {
        for (String keyWord : KEY_WORDS) {
            if (str.contains(keyWord)) {
                return true;
            }
        }
        return false;
    }
}
