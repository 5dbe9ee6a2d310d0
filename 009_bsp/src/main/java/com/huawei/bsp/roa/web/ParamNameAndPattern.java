/*
 * Immutable triple binding an init parameter name to its compiled Pattern and its list of
 * NameAndValue entries. The list is kept by reference, so its contents can still change through
 * getParamvalue.
 */
package com.huawei.bsp.roa.web;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * ResponseFilter的一条规则：初始化参数名（url匹配规则）、由其生成的正则及要设置的响应头
 *
 */
class ParamNameAndPattern {

    private final String paramName;

    private final Pattern pattern;

    private final ArrayList<NameAndValue> paramvalue;

    ParamNameAndPattern(String paramName, Pattern pattern, ArrayList<NameAndValue> paramvalue) {
        this.paramName = paramName;
        this.pattern = pattern;
        this.paramvalue = paramvalue;
    }

    public String getParamName() {
        return paramName;
    }

    public Pattern getPattern() {
        return pattern;
    }

    public ArrayList<NameAndValue> getParamvalue() {
        return paramvalue;
    }
}
