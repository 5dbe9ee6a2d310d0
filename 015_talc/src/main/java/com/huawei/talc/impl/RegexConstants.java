/*
 * Patterns for ID strings: an optional minus sign followed by 1 to 20 digits, so -123 matches and
 * 12a does not.
 */
package com.huawei.talc.impl;

/**
 * 正则表达式常量定义
 */
public class RegexConstants {
    //可带负号的纯数字，最长20位
    public static final String REG_TRACEID = "^-{0,1}[0-9]{1,20}$";
    //可带负号的纯数字，最长20位
    public static final String REG_PARENTID = "^-{0,1}[0-9]{1,20}$";

    /**
     * Same pattern as the trace and parent ID checks.
     */
    public static final String REG_SPANID = "^-{0,1}[0-9]{1,20}$";
}
