/*
 * Tests strings for Chinese characters, printability, emptiness, blankness, length limits,
 * ASCII-letter content and full-width forms, and offers NFC normalization and empty-tolerant
 * equality. The regex-based checks compile their pattern on each call.
 */
package com.huawei.baize.base.string;

import com.huawei.baize.base.character.CharacterUtils;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.commons.lang3.CharUtils;
import org.apache.commons.lang3.StringUtils;

public final class StringCheckUtils {
    
    
    private StringCheckUtils() {
    }
    
    public static boolean containsChineseChar(final String someStr) {
        Objects.requireNonNull(someStr);
        // Each UTF-16 char is boxed and tested alone, so a supplementary character is seen as two
        // surrogate halves.
        return Arrays.stream(someStr.chars().mapToObj(ch -> (char) ch).toArray(Character[]::new))
                .anyMatch(ch -> CharacterUtils.isChineseChar(ch) || CharacterUtils.isChinesePunctuation(ch));
    }
    
    
    public static boolean isPrintable(final String str) {
        Objects.requireNonNull(str);
        // An empty string passes, since allMatch over nothing is true; a tab or newline is not
        // ASCII-printable and makes the result false.
        return Arrays.stream(str.chars().mapToObj(ch -> (char) ch).toArray(Character[]::new))
                .allMatch(ch -> CharUtils.isAsciiPrintable(ch) || CharacterUtils.isChineseChar(ch)
                        || CharacterUtils.isChinesePunctuation(ch));
    }
    
    public static boolean isEmpty(final CharSequence charSequence) {
        return charSequence == null || charSequence.length() == 0;
    }
    
    public static boolean isNotEmpty(final CharSequence charSequence) {
        return !isEmpty(charSequence);
    }
    
    public static boolean isBlank(final CharSequence charSequence) {
        if (isEmpty(charSequence)) {
            return true;
        }
        // Character.isWhitespace decides, and it does not count the no-break space U+00A0 as
        // whitespace.
        for (int j = 0; j < charSequence.length(); j++) {
            if (!Character.isWhitespace(charSequence.charAt(j))) {
                return false;
            }
        }
        return true;
    }
    
    public static boolean isNotBlank(final CharSequence charSequence) {
        return !isBlank(charSequence);
    }
    
    
    public static boolean checkCharacterLength(final String character, final int start, final int end) {
        // For start 2 and end 4 this builds "^.{2,4}$", which accepts "abc"; the dot does not
        // match line terminators, so text with a newline fails.
        String regex = "^.{" + start + "," + end + "}$";
        return Pattern.matches(regex, character);
    }
    
    public static boolean checkCharacterLength(final String character, final int length) {
        Objects.requireNonNull(character);
        // A negative limit becomes zero, so then only the empty string passes.
        int tempLen = Math.max(length, 0);
        String regex = "^.{0," + tempLen + "}$";
        return Pattern.matches(regex, character);
    }
    
    public static boolean checkLetter(final String letter) {
        // At least one letter is required, so the empty string gives false.
        return Pattern.matches("^[A-Za-z]+$", letter);
    }
    
    public static boolean checkUpperLetter(final String letter) {
        return Pattern.matches("^[A-Z]+$", letter);
    }
    
    public static boolean checkLowerLetter(final String letter) {
        return Pattern.matches("^[a-z]+$", letter);
    }
    
    public static String normalize(final String str) {
        // Only strings free of full-width forms and of the ideographic space are NFC-normalized;
        // others come back as given.
        if (null != str && withAllHalfChar(str)) {
            return Normalizer.normalize(str, Normalizer.Form.NFC);
        }
        return str;
    }
    
    public static boolean withAllHalfChar(final String str) {
        boolean result = true;
        // A null string counts as all half-width.
        if (null != str) {
            char[] cs = str.toCharArray();
            for (char value : cs) {
                // ideographic space or a full-width form character
                if (0x3000 == value || value > 0xFF00 && value < 0xFF5F) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }
    
    public static boolean checkEqualIgnoreEmpty(final String s1, final String s2) {
        // Null and "" count as equal; otherwise a null s1 gives false and equals decides.
        if (StringUtils.isEmpty(s1) && StringUtils.isEmpty(s2)) {
            return true;
        } else {
            return null != s1 && s1.equals(s2);
        }
    }
}
