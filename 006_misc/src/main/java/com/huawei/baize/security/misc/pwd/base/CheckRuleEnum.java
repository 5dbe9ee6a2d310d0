package com.huawei.baize.security.misc.pwd.base;

/**
 * 校验规则
 */
public enum CheckRuleEnum {
    /**
     * 校验通过
     */
    CHECK_PASSED,

    /**
     * 不符合基线强制安全红线规则：8-64字符长度和低复杂度规则
     */
    SECURITY_REDLINE_NOT_MATCH,

    /**
     * 不含数字
     */
    DIGIT_NOT_MATCH,

    /**
     * 不含小写字母
     */
    LOWER_CASE_NOT_MATCH,

    /**
     * 不含大写字母
     */
    UPPER_CASE_NOT_MATCH,

    /**
     * 不含特殊字符
     */
    SPECIAL_CHAR_NOT_MATCH,

    /**
     * 长度不足
     */
    LONGER_THAN_NOT_MATCH,

    /**
     * 长度超限
     */
    SHORTER_THAN_NOT_MATCH,

    /**
     * 含重复字符
     */
    REPEAT_NOT_MATCH,

    /**
     * 自定义规则不匹配
     */
    CUSTOM_RULE_NOT_MATCH
}
