/*
 * Holds shared string marks and two regex checks for authorization strings; each check returns
 * false for null and otherwise tests the whole input against an anchored pattern.
 */
package com.huawei.cloudsop.common.tokenhelper.util.string;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AuthStringUtil {

    public static final String SLASH_MARK = "/";

    public static final String DOLLAR_MARK = "$";

    public static final String STAR_MARK = "*";

    public static final String END_STAR_MARK = "***";

    private AuthStringUtil() {
    }

    /**
     * Accepts only a whole string in braces with one or more word characters, hyphens or dollar
     * signs inside, such as "{tenant-id}" or "{$x}"; "{}" and "a{b}" fail.
     */
    private static final Pattern URL_PARAM_HOLDER_PATTERN = Pattern.compile("^\\{(\\w|-|\\$)+\\}$");

    /**
     * Accepts exactly two runs of word characters joined by one colon, such as "user:read";
     * "a:b:c" and "a: b" fail.
     */
    private static final Pattern SINGLE_AUTH_RULE_PATTERN = Pattern.compile("^\\w+:\\w+$");

    /**
     * 判断参数是否是数据权限路径参数占位符
     *
     * @param paramStr 参数字符串
     * @return 判断结果
     */
    public static boolean isUrlParamHolder(String paramStr) {
        if (paramStr == null) {
            return false;
        }

        Matcher matcher = URL_PARAM_HOLDER_PATTERN.matcher(paramStr);
        return matcher.find();
    }

    /**
     * 判断参数是否单个权限规则
     *
     * @param authRuleStr 参数字符串
     * @return 判断结果
     */
    public static boolean isSigleAuthRuleStr(String authRuleStr) {
        if (authRuleStr == null) {
            return false;
        }

        Matcher matcher = SINGLE_AUTH_RULE_PATTERN.matcher(authRuleStr);
        return matcher.find();
    }
}
