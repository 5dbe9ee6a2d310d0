/*
 * Holds precompiled, fully anchored patterns for common formats: postcode, email, mobile number,
 * ID number, plain identifiers, IP addresses, subnet masks and CIDR blocks. The IP patterns are
 * built from private fragments, so the IPv4 rule is shared by the IPv4, IPv6, embedded-IPv4 and
 * CIDR forms. The CIDR patterns add a prefix length of 0 to 32 for IPv4 and 0 to 128 for IPv6. The
 * mask pattern accepts a run of 255 octets, then one octet from the contiguous-ones set, then
 * zeros, as in 255.255.240.0.
 */
package com.huawei.baize.base.regex;

import java.util.regex.Pattern;

/**
 * 常用正则表达式.
 */
public final class RegexExpression {
    /**
     * 邮编: 6位数字, 首位非0
     */
    public static final Pattern POST_CODE_PATTERN = Pattern.compile("^[1-9]\\d{5}$");

    /**
     * 电子邮箱
     */
    public static final Pattern EMAIL_PATTERN = Pattern.compile(
        "^[A-Za-z0-9_%+-]+(\\.[A-Za-z0-9_%+-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    /**
     * 手机号码: 1开头的11位数字, 可带+86前缀
     */
    public static final Pattern PHONE_PATTERN = Pattern.compile("^(\\+?86)?1[3-9]\\d{9}$");

    /**
     * 身份证号码: 15位数字, 或17位数字加校验位
     */
    public static final Pattern ID_CARD_PATTERN = Pattern.compile(
        "^([1-9]\\d{14}|[1-9]\\d{5}(18|19|20)\\d{2}(0[1-9]|1[0-2])(0[1-9]|[12]\\d|3[01])\\d{3}[0-9Xx])$");

    /**
     * 数字、字母
     */
    public static final Pattern DIGIT_LETTER_PATTERN = Pattern.compile("^[A-Za-z0-9]+$");

    /**
     * 数字、字母、连接线
     */
    public static final Pattern DIGIT_LETTER_LINE_PATTERN = Pattern.compile("^[A-Za-z0-9_-]+$");

    /**
     * Matches one decimal octet from 0 to 255: 250 to 255, 200 to 249, or one to three digits
     * below 200, so leading zeros such as 007 pass.
     */
    private static final String V4_SEG = "(25[0-5]|2[0-4]\\d|[01]?\\d?\\d)";

    /**
     * Four octets joined by escaped literal dots, so no other separator matches.
     */
    private static final String V4 = V4_SEG + "(\\." + V4_SEG + "){3}";

    private static final String V6_SEG = "[0-9A-Fa-f]{1,4}";

    /**
     * The alternatives cover the full eight-group form, each place the :: compression can take,
     * the bare ::, and forms ending in an embedded IPv4 address, such as ::ffff:192.168.0.1.
     */
    private static final String V6 = "((" + V6_SEG + ":){7}" + V6_SEG
        + "|(" + V6_SEG + ":){1,7}:"
        + "|(" + V6_SEG + ":){1,6}:" + V6_SEG
        + "|(" + V6_SEG + ":){1,5}(:" + V6_SEG + "){1,2}"
        + "|(" + V6_SEG + ":){1,4}(:" + V6_SEG + "){1,3}"
        + "|(" + V6_SEG + ":){1,3}(:" + V6_SEG + "){1,4}"
        + "|(" + V6_SEG + ":){1,2}(:" + V6_SEG + "){1,5}"
        + "|" + V6_SEG + ":(:" + V6_SEG + "){1,6}"
        + "|:((:" + V6_SEG + "){1,7}|:)"
        + "|(" + V6_SEG + ":){6}" + V4
        + "|::(ffff(:0{1,4})?:)?" + V4
        + "|(" + V6_SEG + ":){1,5}:" + V4 + ")";

    /**
     * IPv4地址
     */
    public static final Pattern IP_V4_PATTERN = Pattern.compile("^" + V4 + "$");

    /**
     * IPv6地址
     */
    public static final Pattern IP_V6_PATTERN = Pattern.compile("^" + V6 + "$");

    /**
     * 子网掩码: 连续的1后接连续的0
     */
    public static final Pattern SUB_MASK_PATTERN = Pattern.compile(
        "^((255\\.){3}(255|254|252|248|240|224|192|128|0)"
            + "|(255\\.){2}(254|252|248|240|224|192|128|0)\\.0"
            + "|255\\.(254|252|248|240|224|192|128|0)(\\.0){2}"
            + "|(254|252|248|240|224|192|128|0)(\\.0){3})$");

    /**
     * IPv4 CIDR, 如 192.168.0.0/24
     */
    public static final Pattern IP_V4_CIDR_PATTERN = Pattern.compile("^" + V4 + "/(3[0-2]|[12]?\\d)$");

    /**
     * IPv6 CIDR, 如 2001:db8::/32
     */
    public static final Pattern IP_V6_CIDR_PATTERN = Pattern.compile("^" + V6 + "/(12[0-8]|1[01]\\d|[1-9]?\\d)$");

    private RegexExpression() {
    }
}
