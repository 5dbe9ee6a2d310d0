/*
 * Shared bounds and character sets; the character bounds are int code points, so predicates can
 * compare a char widened to int directly.
 */
package com.huawei.baize.security.misc.pwd.base;

public final class Constants {
    /**
     * a-z
     */
    public static final int MIN_LOWER_CASE_ASCII = 97;

    /**
     * Inclusive bound, so 97 through 122 covers exactly 26 letters.
     */
    public static final int MAX_LOWER_CASE_ASCII = 122;

    /**
     * A-Z
     */
    public static final int MIN_UPPER_CASE_ASCII = 65;

    public static final int MAX_UPPER_CASE_ASCII = 90;

    /**
     * 0~9
     */
    public static final int ZERO_ASCII = 48;

    /**
     * 0~9
     */
    public static final int NINE_ASCII = 57;

    /**
     * 可接受的特殊字符：`~!@#$%^&*()-_=+\|[{}];:'",<.>/? 和空格
     */
    public static final String DEFAULT_SPECIAL_CHARS_STR = "`~!@#$%^&*()-_=+\\|[{}];:\'\",<.>/? ";

    /**
     * 默认密码长度复杂度限制：8-64
     */
    public static final int PWD_DEFAULT_MIN_SIZE = 8;

    /**
     * Condition relies only on these two defaults when a length argument is null.
     */
    public static final int PWD_DEFAULT_MAX_SIZE = 64;

    /**
     * A separate 8 to 256 pair, distinct from the 8 to 64 defaults above.
     */
    public static final int PWD_MIN_SIZE = 8;

    public static final int PWD_MAX_SIZE = 256;

    /**
     * The private constructor blocks instantiation, since the class holds only constants.
     */
    private Constants() {

    }
}
