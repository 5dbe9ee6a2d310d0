package com.huawei.baize.base.regex;

/**
 * 正则表达式常用格式校验工具类.
 */
public final class RegexValidUtils {
    private RegexValidUtils() {
    }

    /**
     * 验证邮编.
     *
     * @param postCode 待验证的邮编
     * @return result
     */
    public static boolean checkPostCode(String postCode) {
        return RegexMatchUtils.matches(RegexExpression.POST_CODE_PATTERN, postCode);
    }

    /**
     * 验证电子邮箱.
     *
     * @param email 待验证的邮箱
     * @return result
     */
    public static boolean checkEmail(String email) {
        return RegexMatchUtils.matches(RegexExpression.EMAIL_PATTERN, email);
    }

    /**
     * 验证账号，首位必须为字母，其后支持英文、数字、下划线。<br>
     *
     * @param account 待验证的用户名
     * @param start 最短的用户名长度（不包括第一位的字母）
     * @param end 最长的用户名长度（不包括第一位的字母）
     * @return result
     */
    public static boolean checkAccount(String account, int start, int end) {
        String accountReg = "^[a-zA-Z][a-zA-Z0-9_]{" + start + "," + end + "}$";

        return RegexMatchUtils.matches(accountReg, account);
    }

    /**
     * 验证手机号码.
     *
     * @param phone 待验证的手机号码
     * @return result
     */
    public static boolean checkPhone(String phone) {
        return RegexMatchUtils.matches(RegexExpression.PHONE_PATTERN, phone);
    }

    /**
     * 验证身份证号码.
     *
     * @param idCard 待验证的身份证号码
     * @return result
     */
    public static boolean checkIdCard(String idCard) {
        return RegexMatchUtils.matches(RegexExpression.ID_CARD_PATTERN, idCard);
    }

    /**
     * 验证密码，起始字符必须为字母，其后为单词字符.
     *
     * @param password 待验证的密码
     * @param start 最短的密码长度（包括第一位的字母）
     * @param end 最长的密码长度（包括第一位的字母）
     * @return result
     */
    public static boolean checkPassword(String password, int start, int end) {
        // Here start and end include the first letter, hence the -1. For example, 8 and 16 give
        // \w{7,15}. start must be at least 1, or the repetition bound becomes negative.
        String passwordReg = "^[a-zA-Z]\\w{" + (start - 1) + "," + (end - 1) + "}$";

        return RegexMatchUtils.matches(passwordReg, password);
    }

    /**
     * 验证数字、字母组成的文本.
     *
     * @param digitLetter 待验证的文本
     * @return result
     */
    public static boolean checkDigitLetter(String digitLetter) {
        return RegexMatchUtils.matches(RegexExpression.DIGIT_LETTER_PATTERN, digitLetter);
    }

    /**
     * 验证数字、字母和连接线组成的文本.
     *
     * @param digitLetter 待验证的文本
     * @return result
     */
    public static boolean checkDigitLetterLine(String digitLetter) {
        return RegexMatchUtils.matches(RegexExpression.DIGIT_LETTER_LINE_PATTERN, digitLetter);
    }
}
