/*
 * Masks part of a string with '*' characters, either a block centred in the string or the tail of
 * an email's local part. Empty or null input and non-positive counts are returned unchanged.
 */
package com.huawei.baize.base.string;

import org.apache.commons.lang3.StringUtils;

public final class AnonymizeUtils {
    private AnonymizeUtils() {}
    
    private static final int HALF_STRING = 2;
    
    private static final char ANONYMIZE_CHARACTER = '*';
    
    public static String anonymize(String str, int anonymizeNum) {
        if (StringUtils.isEmpty(str) || anonymizeNum <= 0) {
            return str;
        } else if (str.length() > anonymizeNum) {
            // The masked block starts half the count before the middle: "abcdefgh" with 3 gives
            // midSize 4 and midNum 1, so "abc" + "***" + "gh", which keeps the length at 8.
            int midSize = str.length() / HALF_STRING;
            int midNum = anonymizeNum / HALF_STRING;
            return str.substring(0, midSize - midNum)
                    + StringUtils.repeat(ANONYMIZE_CHARACTER, anonymizeNum)
                    + str.substring(midSize + anonymizeNum - midNum);
        } else {
            return StringUtils.repeat(ANONYMIZE_CHARACTER, str.length());
        }
    }
    
    public static String anonymizeEmail(String email, int anonymizeNum) {
        if (StringUtils.isEmpty(email) || anonymizeNum <= 0 || !StringUtils.contains(email, '@')) {
            return email;
        }
        String[] split = email.split("@");
        StringBuilder builder = new StringBuilder();
        if (split[0].length() <= anonymizeNum) {
            builder.append(StringUtils.repeat(ANONYMIZE_CHARACTER, split[0].length()));
        } else {
            builder.append(split[0], 0, split[0].length()
                    - anonymizeNum)
                    .append(StringUtils.repeat(ANONYMIZE_CHARACTER, anonymizeNum));
        }
        if (split.length > 1) {
            builder.append('@').append(split[1]);
        }
        return builder.toString();
    }
}
