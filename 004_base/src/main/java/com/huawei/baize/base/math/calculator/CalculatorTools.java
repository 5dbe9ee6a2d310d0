/*
 * Text helpers for the evaluator: marking negative signs, rewriting negated boolean literals, and
 * splitting an expression into its operator list and its operand list. A unary minus is swapped
 * for '@' so it is not split off as an operator, and it is swapped back only when operands are
 * parsed. Both the operator regex and the operator check are built from the operator lists of the
 * five operation classes, so adding an operator there makes it known here.
 */
package com.huawei.baize.base.math.calculator;

import static com.huawei.baize.base.math.calculator.Constants.INT_CH;
import static com.huawei.baize.base.math.calculator.Constants.NEGATIVE_CH;
import static com.huawei.baize.base.math.calculator.Constants.NEGATIVE_SIGN;
import static com.huawei.baize.base.math.calculator.Constants.NOT_CH;
import static com.huawei.baize.base.math.calculator.Constants.NOT_FALSE;
import static com.huawei.baize.base.math.calculator.Constants.NOT_TRUE;

import com.huawei.baize.base.math.DigitFloatUtils;
import com.huawei.baize.base.math.DigitUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class CalculatorTools {

    /**
     * Splitting on each digit, on '@' followed by a digit, or on a lowercase letter leaves the
     * runs between operands, which is where operator text sits.
     */
    private static final Pattern NEGATIVE_NUM_STR_PATTERN = Pattern.compile("@[0-9]|[0-9]|[a-z]");

    /**
     * Built once at class load from the operation classes' operator lists.
     */
    private static final Pattern OPER_PATTERN = Pattern.compile(generateOperatorRegex());

    private CalculatorTools() {
    }

    /**
     * Repeatedly replaces !false with true and !true with false; a string that is exactly !false
     * or !true is left for the not stage. Example: !!true becomes !false, which is then returned
     * as it is.
     */
    static String transformLogicNot(String express) {
        String op = express;
        if (NOT_FALSE.equals(op) || NOT_TRUE.equals(op)) {
            return op;
        } else if (op.contains(NOT_FALSE)) {
            op = op.replace(NOT_FALSE, Boolean.toString(true));
        } else if (op.contains(NOT_TRUE)) {
            op = op.replace(NOT_TRUE, Boolean.toString(false));
        } else {
            return op;
        }
        return transformLogicNot(op);
    }

    /*
    * 按数字和字母拆分表达式，挑出其中的操作符
    * */
    static List<String> getOperatorList(String express) {
        // Example: 3+#4.5 splits into the pieces +# and ., extractOper turns +# into + and #, and
        // the dot is dropped because only exact known operators are kept.
        return Arrays.stream(NEGATIVE_NUM_STR_PATTERN.split(express)).map(CalculatorTools::extractOper)
                .flatMap(Arrays::stream)
                .filter(CalculatorTools::isOperatorSign)
                .collect(Collectors.toList());
    }

    static List<Object> getObjectList(String express) {
        // Splits on operator text so the operands are what lies between; empty pieces from
        // adjacent operators are dropped, so 3+#4.5 gives 3 and 4.5.
        return Arrays.stream(OPER_PATTERN.split(express))
                .filter(str -> !str.isEmpty())
                .map(CalculatorTools::backToNegative)
                .map(CalculatorTools::parseObj)
                .collect(Collectors.toList());
    }

    private static Object parseObj(String str) {
        // Text accepted as a decimal becomes Double, integer text becomes Long, true and false
        // become Boolean, and anything else, such as a literal key, stays a String.
        if (DigitFloatUtils.isDigitFloat(str)) {
            return Double.parseDouble(str);
        }

        if (DigitUtils.isPositiveInteger(str) || DigitUtils.isNotPositiveInteger(str)) {
            return Long.parseLong(str);
        }

        if (str.equals(Boolean.TRUE.toString())) {
            return true;
        } else if (str.equals(Boolean.FALSE.toString())) {
            return false;
        }
        return str;
    }

    /*
    *  若存在负号，则将表达式中的负号改为'@'
    * */
    static String replaceNegative(String express) {
        if (express.indexOf(NEGATIVE_CH) == -1) {
            return express;
        }

        char[] expArray = express.toCharArray();
        for (int i = 0; i < expArray.length; i++) {
            if (isNegativeSign(expArray, i)) {
                expArray[i] = NEGATIVE_SIGN;
            }
        }

        return String.valueOf(expArray);
    }

    /*
    *    当前字符为'-'且上一个字符不是数字时返回true
    * */
    private static boolean isNegativeSign(char[] opers, int idx) {
        // Only digits are checked, so a minus at the start or after any other character is marked:
        // 3-2 keeps its minus while 3*-2 marks it.
        return opers[idx] == NEGATIVE_CH && (idx == 0 || !Character.isDigit(opers[idx - 1]));
    }

    /*
    *  返回所有支持的操作符集合
    * */
    private static List<String> getOperatorSign() {
        return Stream.of(MathOperation.MATH_OPERS, RelationOperation.RELATION_OPERS,
                LogicOperation.LOGIC_OPERS, IntOperation.INT_OPERS, LogicNotOperation.NOT_OPERS)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    /*
    * 操作符集合直接转换为正则表达式并返回
    *
    * */
    private static String generateOperatorRegex() {
        // Joins the operators as an alternation with each one escaped by a backslash, then
        // rewrites the escaped || as \|{2}, so the pair matches two literal pipes instead of
        // ending an alternative.
        return getOperatorSign().stream()
                .collect(Collectors.joining("|\\", "\\", ""))
                .replace("\\||", "\\|{2}");
    }

    private static boolean isOperatorSign(String str) {
        return getOperatorSign().contains(str);
    }

    /**
     * Splits at the first '#', or else the first '!', so the marker and everything after it form
     * the second token.
     */
    private static String[] extractOper(String str) {
        int index = str.indexOf(INT_CH);
        if (index == -1) {
            index = str.indexOf(NOT_CH);
        }
        if (index != -1) {
            String preOper = str.substring(0, index);
            String nextOper = str.substring(index);
            return new String[]{preOper, nextOper};
        }
        return new String[]{str};
    }

    // 将负号还原
    private static String backToNegative(String oper) {
        return oper.replace(NEGATIVE_SIGN, NEGATIVE_CH);
    }
}
