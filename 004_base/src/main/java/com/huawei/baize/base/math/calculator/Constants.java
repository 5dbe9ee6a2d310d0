/*
 * Shared symbols of the calculator: the characters the parser scans for, the markers that replace
 * a unary minus and the (int) cast, the first literal key, exception message texts, and the
 * operator spellings used by the operation classes.
 */
package com.huawei.baize.base.math.calculator;

/**
 * 常量
 *
 */
final class Constants {
    static final char LPAREN_CH = '(';

    static final char RPAREN_CH = ')';

    static final char CONDITION_CH = '?';

    static final char SELECT_CH = ':';

    static final char QUOTATION_CH = '\"';

    static final char NOT_CH = '!';

    static final char NEGATIVE_CH = '-';

    /**
     * Replaces a unary minus so the operator split cannot cut negative numbers apart.
     */
    static final char NEGATIVE_SIGN = '@';

    /**
     * Replaces the (int) cast after preprocessing; it is one character so extractOper can split on
     * it.
     */
    static final char INT_CH = '#';

    static final String INT_SIGN = "(int)";

    static final String NOT_FALSE = "!false";

    static final String NOT_TRUE = "!true";

    static final String FIRST_KEY = "a";

    static final String CALC_TIP = "not support: ";

    static final String OPER_TIP = "operator is wrong.";

    // 数学表达
    static final String PLUS = "+";

    static final String MINUS = "-";

    static final String TIMES = "*";

    static final String DIV = "/";

    static final String MOD = "%";

    static final String POW = "^";

    // 关系表达
    static final String LT = "<";

    static final String LEQ = "<=";

    static final String GT = ">";

    static final String GEQ = ">=";

    static final String EQ = "==";

    static final String NEQ = "!=";

    // 逻辑关系
    static final String AND = "&&";

    static final String OR = "||";

    private Constants() {
    }
}
