/*
 * Converts identifiers between naming styles; each constant holds a predicate that marks where a
 * new word starts and the delimiter it writes between words. Callers go through to, which
 * dispatches to convert on the source style. The hyphen, underscore and space styles override
 * convert: for targets that split words at the same places they swap one character and change
 * case, and for other targets they fall back to the shared splitter. The splitter cuts at source
 * boundaries and asks the target style for convertFirstWord and convertWord on each piece.
 */
package com.huawei.baize.avauger.base;

import java.util.Locale;
import java.util.Objects;

/**
 * This class descript the problem of string case conversion.
 */
public enum CaseFormat {
    /**
     * Hyphen case word boundary character
     */
    LOWER_HYPHEN((ch) -> ch == CharUtils.HYPHEN, StringConstant.HYPHEN) {
        @Override
        String convertWord(String str) {
            return str.toLowerCase(Locale.ENGLISH);
        }

        // These styles put word breaks in the same places, so replacing the delimiter and changing
        // case is enough; camel targets need each word capitalised, so they go to the shared
        // splitter.
        @Override
        String convert(CaseFormat format, String str) {
            switch (format) {
                case LOWER_UNDERSCORE:
                    return str.replace('-', '_').toLowerCase(Locale.ENGLISH);
                case UPPER_UNDERSCORE:
                    return str.replace('-', '_').toUpperCase(Locale.ENGLISH);
                case LOWER_SPACE:
                    return str.replace('-', ' ').toLowerCase(Locale.ENGLISH);
                case UPPER_SPACE:
                    return str.replace('-', ' ').toUpperCase(Locale.ENGLISH);
                default:
                    return super.convert(format, str);
            }
        }
    },

    /**
     * UnderScore case word boundary character
     */
    LOWER_UNDERSCORE((ch) -> ch == CharUtils.UNDERLINE, StringConstant.UNDERLINE) {
        @Override
        String convertWord(String str) {
            return str.toLowerCase(Locale.ENGLISH);
        }

        @Override
        String convert(CaseFormat format, String str) {
            switch (format) {
                case UPPER_UNDERSCORE:
                    return str.toUpperCase(Locale.ENGLISH);
                case LOWER_SPACE:
                    return str.replace('_', ' ').toLowerCase(Locale.ENGLISH);
                case UPPER_SPACE:
                    return str.replace('_', ' ').toUpperCase(Locale.ENGLISH);
                case LOWER_HYPHEN:
                    return str.replace('_', '-').toLowerCase(Locale.ENGLISH);
                default:
                    return super.convert(format, str);
            }
        }
    },

    /**
     * UnderScore case word boundary character
     */
    UPPER_UNDERSCORE((ch) -> ch == CharUtils.UNDERLINE, StringConstant.UNDERLINE) {
        @Override
        String convertWord(String str) {
            return str.toUpperCase(Locale.ENGLISH);
        }

        @Override
        String convert(CaseFormat format, String str) {
            switch (format) {
                case LOWER_UNDERSCORE:
                    return str.toLowerCase(Locale.ENGLISH);
                case LOWER_SPACE:
                    return str.replace('_', ' ').toLowerCase(Locale.ENGLISH);
                case UPPER_SPACE:
                    return str.replace('_', ' ').toUpperCase(Locale.ENGLISH);
                case LOWER_HYPHEN:
                    return str.replace('_', '-').toLowerCase(Locale.ENGLISH);
                default:
                    return super.convert(format, str);
            }
        }
    },

    /**
     * Java variable naming convention, eg {@code lowerCamel}.
     */
    LOWER_CAMEL(CharUtils::isUpperAlphabet, StringConstant.EMPTY) {
        @Override
        String convertWord(String str) {
            return capitalizeFully(str);
        }

        // The first piece is only lowercased while later pieces are capitalised, so "FOO_BAR"
        // becomes "foo" + "Bar" = "fooBar".
        @Override
        String convertFirstWord(String str) {
            return str.toLowerCase(Locale.ENGLISH);
        }
    },

    /**
     * Java and C++ class naming convention, eg {@code UpperCamel}.
     */
    UPPER_CAMEL(CharUtils::isUpperAlphabet, StringConstant.EMPTY) {
        // With no convertFirstWord override, the first word is capitalised like the rest, so
        // "foo-bar" becomes "FooBar".
        @Override
        String convertWord(String str) {
            return capitalizeFully(str);
        }
    },

    /**
     * Space format.
     */
    LOWER_SPACE(Character::isWhitespace, StringConstant.SPACE) {
        @Override
        String convertWord(String str) {
            return str.toLowerCase(Locale.ENGLISH);
        }

        @Override
        String convert(CaseFormat format, String str) {
            // Text made only of whitespace is returned unchanged for every target, instead of
            // being split into empty words.
            if (isBlank(str)) {
                return str;
            }
            switch (format) {
                case LOWER_UNDERSCORE:
                    return str.replace(' ', '_').toLowerCase(Locale.ENGLISH);
                case UPPER_UNDERSCORE:
                    return str.replace(' ', '_').toUpperCase(Locale.ENGLISH);
                case UPPER_SPACE:
                    return str.toUpperCase(Locale.ENGLISH);
                case LOWER_HYPHEN:
                    return str.replace(' ', '-').toLowerCase(Locale.ENGLISH);
                default:
                    return super.convert(format, str);
            }
        }
    },

    /**
     * Upper space format.
     */
    UPPER_SPACE(Character::isWhitespace, StringConstant.SPACE) {
        @Override
        String convertWord(String str) {
            return str.toUpperCase(Locale.ENGLISH);
        }

        @Override
        String convert(CaseFormat format, String str) {
            if (isBlank(str)) {
                return str;
            }
            switch (format) {
                case LOWER_UNDERSCORE:
                    return str.replace(' ', '_').toLowerCase(Locale.ENGLISH);
                case UPPER_UNDERSCORE:
                    return str.replace(' ', '_').toUpperCase(Locale.ENGLISH);
                case LOWER_SPACE:
                    return str.toLowerCase(Locale.ENGLISH);
                case LOWER_HYPHEN:
                    return str.replace(' ', '-').toLowerCase(Locale.ENGLISH);
                default:
                    return super.convert(format, str);
            }
        }
    };

    /**
     * Assumed average word length when sizing the output buffer: a 12-character input sent to an
     * underscore style reserves 12 + 1 * (12 / 4) = 15 characters.
     */
    private static final int WORD_SIZE = 4;
    /**
     * Tested on each character after the first to find where a new word starts; for camel styles
     * the matching upper-case letter belongs to the next word.
     */
    private final CharPredicate wordBoundary;
    /**
     * Written between words when this style is the target, and skipped after each boundary when it
     * is the source; camel styles use the empty string, so the boundary letter is kept.
     */
    private final String wordDelimiter;

    /**
     * CaseForma constructor
     * @param wordBoundary
     * @param wordDelimiter
     */
    CaseFormat(CharPredicate wordBoundary, String wordDelimiter) {
        this.wordBoundary = wordBoundary;
        this.wordDelimiter = wordDelimiter;
    }

    /**
     * Exposed to the public.
     * @param format
     * @param str
     * @return
     */
    public final String to(CaseFormat format, String str) {
        // Null and empty both give the empty string, so convert never sees empty input.
        if (isEmpty(str)) {
            return StringConstant.EMPTY;
        }
        return format == this ? str : convert(format, str);
    }

    /**
     * Returns the position of the first boundary character at or after i, or -1 if none is left.
     */
    private int indexOf(String str, int i) {
        for (; i < str.length(); i++) {
            if (wordBoundary.test(str.charAt(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The boundary search starts at position 1, so a boundary character at position 0 never
     * splits; this keeps the leading capital of "FooBar" in its first word.
     */
    String convert(CaseFormat format, String str) {
        StringBuilder buf = null;
        // index at the start of the current word
        int index = 0;
        // the next boundary is searched from one past the previous one, so empty delimiters still advance
        for (int next = indexOf(str, index + 1); next != -1; index = next + wordDelimiter.length(),
            next = indexOf(str, next + 1)) {
            // index is 0 only before the first split. Example: UPPER_CAMEL "FooBar" to
            // LOWER_UNDERSCORE finds 'B' at 3, writes "foo" and "_", moves index to 3, finds no
            // further boundary, and the tail "Bar" becomes "bar", giving "foo_bar".
            if (index == 0) {
                // This is the first word and we are converting; initialize the
                // StringBuilder.
                buf = new StringBuilder(str.length() + format.wordDelimiter.length() * (str.length() / WORD_SIZE));
                buf.append(format.convertFirstWord(str.substring(index, next)));
            } else {
                buf.append(format.convertWord(str.substring(index, next)));
            }
            buf.append(format.wordDelimiter);
        }
        // With no boundary the whole input is one first word, so "foo" to UPPER_CAMEL gives "Foo".
        // Adjacent delimiters such as "a__b" yield an empty piece that is still converted and
        // joined.
        return buf == null
            ? format.convertFirstWord(str)
            : buf.append(format.convertWord(str.substring(index))).toString();
    }

    /**
     * Case rule the target style applies to every word after the first.
     */
    abstract String convertWord(String word);

    /**
     * Only the lower camel style gives the first word a different rule.
     */
    String convertFirstWord(String word) {
        return convertWord(word);
    }

    /**
     * The space styles use this to return blank input untouched.
     */
    boolean isBlank(String str) {
        if (isEmpty(str)) {
            return true;
        }
        return str.chars().mapToObj(i -> (char) i).allMatch(Character::isWhitespace);
    }

    boolean isEmpty(String str) {
        return Objects.isNull(str) || str.isEmpty();
    }

    /**
     * Capitalize fully.
     * @param str
     * @return
     */
    public String capitalizeFully(String str) {
        // Null gives the literal "Null" instead of an exception.
        if (Objects.isNull(str)) {
            return  StringConstant.C_NULL;
        }
        // Title-cases the first character and lowercases the rest, so "bAR" becomes "Bar"; empty
        // input is returned as is.
        return  str.isEmpty() ? str : Character.toTitleCase(str.charAt(0)) + str.substring(1).toLowerCase(Locale.ENGLISH);
    }

    /**
     * CharUtils Class for value comparation
     */
    public static final class CharUtils {
        /**
         * LOWER_SPACE.
         */
        public static final char SPACE = ' ';

        /**
         * LOWER_HYPHEN.
         */
        public static final char HYPHEN = '-';

        /**
         * LOWER_UNDERSCORE.
         */
        public static final char UNDERLINE = '_';

        private CharUtils() {
        }

        /**
         * Method for UPPER_CAMEL.
         * @param ch
         * @return
         */
        public static boolean isUpperAlphabet(char ch) {
            // Only ASCII A to Z count as boundaries, so "item2Count" splits only before 'C', and
            // accented capitals never split.
            return ch >= 'A' && ch <= 'Z';
        }

    }

    /**
     * String constant.
     */
    public static final class StringConstant {
        /**
         * Space format.
         */
        public static final String SPACE = " ";

        /**
         * Hyphen format.
         */
        public static final String HYPHEN = "-";

        /**
         * Underline format.
         */
        public static final String UNDERLINE = "_";

        /**
         * Empty format.
         */
        public static final String EMPTY = "";

        /**
         * Null format.
         */
        public static final String C_NULL = "Null";

        private StringConstant() {
        }

    }
}
