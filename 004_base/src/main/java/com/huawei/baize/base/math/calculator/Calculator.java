/*
 * Public entry point of the expression evaluator: each call creates a fresh CalculatorProcessor,
 * rewrites the input text and hands it to that processor. Preprocessing first replaces every
 * double-quoted literal with a one-character key, storing the literal text in the processor's key
 * list and map so later stages can treat it as an operand and return it as the result. It then
 * strips whitespace and turns the (int) cast into its one-character marker. The keys and map are
 * state shared by preprocessing and evaluation, so the same processor must serve both.
 */
package com.huawei.baize.base.math.calculator;

import static com.huawei.baize.base.math.calculator.Constants.FIRST_KEY;
import static com.huawei.baize.base.math.calculator.Constants.INT_CH;
import static com.huawei.baize.base.math.calculator.Constants.INT_SIGN;
import static com.huawei.baize.base.math.calculator.Constants.OPER_TIP;
import static com.huawei.baize.base.math.calculator.Constants.QUOTATION_CH;

import java.util.List;
import java.util.Map;

/**
 * 计算器<br>
 * 支持整数、小数等类型的加减乘除、与或非等运算，支持包含字符串的条件判断
 * <p>
 * 用例：
 * <pre>
 *
 * 整数运算：
 *      long result = Calculator.calculateToLong("1+5");
 *
 *      String result = Calculator.calculate("6/3");
 *
 * 条件判断：
 *     String result = Calculator.calculate("3>4 ? 5:6")
 *
 * 条件判断+数学计算：
 *      String result = Calculator.calculate("3>4 ? 5*6+4/2:6");
 *
 * 逻辑运算：
 *      String result = Calculator.calculate("(3>4 ? ""you"":""me"")");
 *
 * 逻辑运算+逻辑非运算：
 *      String result = Calculator.calculate("!(3>4 ? ""you"":""me"")");
 *
 * </pre>
 * 支持的运算包括：<p>
 * 算术运算：(+ - * / % ^ )<p>
 * 条件运算：(> < >= <= == !=)<p>
 * 逻辑运算：(|| &&)<p>
 * 逻辑非运算：(!)<p>
 *
 */
public final class Calculator {

    private Calculator() {
    }

    /**
     * 计算表达式<br>
     * 注意：小数位的计算结果可能存在精度问题
     *
     * @param express 表达式，如：3^3
     * @return 返回计算结果，字符串类型
     */
    public static String calculate(String express) {
        CalculatorProcessor calculator = new CalculatorProcessor();
        String op = preProcess(express, calculator.keys, calculator.hashMap);
        return calculator.calculate(op);
    }

    /**
     * 计算表达式并转为long<br>
     * 注意：小数位的计算结果可能存在精度问题
     *
     * @param express 表达式，如：3.01^3
     * @return long类型计算结果，如27
     */
    public static long calculateToLong(String express) {
        CalculatorProcessor calculator = new CalculatorProcessor();
        String op = preProcess(express, calculator.keys, calculator.hashMap);
        // The result string is parsed as a double and rounded, so a boolean or string-literal
        // result makes parseDouble throw.
        return calculator.calculateToLong(op);
    }

    /*
     * replaceInlineStr:将引号内的字符串替换为键，原字符串存入hashMap，返回替换后的表达式
     * replaceAll("\\s*","")：去除表达式里以后的可能存在的空格，清空不必要的空格
     * replace("(int)", "#")是对整型强制转型的接口，
     *
     * */
    private static String preProcess(String express, List<String> keys, Map<String, String> hashMap) {
        String op = replaceInlineStr(express, keys, hashMap);
        // This runs after literal extraction, so spaces inside quoted strings survive in the
        // stored text.
        op = op.replaceAll("\\s*", "");
        op = op.replace(INT_SIGN, String.valueOf(INT_CH));
        return op;
    }

    /**
     * Each pass handles the first opening quote, finds its closing quote, rebuilds the expression
     * with a key in place of the quoted text, and recurses. An unmatched quote raises
     * IllegalArgumentException. Example: 3>4?"you":"me" becomes 3>4?a:"me" and then 3>4?a:b, with
     * a mapped to you and b to me.
     */
    private static String replaceInlineStr(String express, List<String> keys, Map<String, String> hashMap) {
        int leftIndex = express.indexOf(QUOTATION_CH);
        if (leftIndex == -1) {
            return express;
        }

        String otherExp = express.substring(leftIndex + 1);
        int rightIndex = findRealRightIndex(otherExp);
        if (rightIndex == -1) {
            throw new IllegalArgumentException(OPER_TIP);
        }

        String preExp = express.substring(0, leftIndex);
        String inlineStr = otherExp.substring(0, rightIndex);
        String nextExp = otherExp.substring(rightIndex + 1);

        // Keys run a, b, c and so on, each from the previous one; the map stores the text without
        // its quotes.
        String key = keys.isEmpty() ? generateNextKey("") : generateNextKey(keys.get(keys.size() - 1));
        keys.add(key);
        hashMap.put(key, inlineStr);

        return replaceInlineStr(preExp + key + nextExp, keys, hashMap);
    }

    private static int findRealRightIndex(String str) {
        for (int index = 0; index < str.length(); index++) {
            // A quote preceded by a backslash is skipped as escaped; the backslash stays in the
            // stored literal.
            if (str.charAt(index) == QUOTATION_CH && (index == 0 || str.charAt(index - 1) != '\\')) {
                return index;
            }
        }
        return -1;
    }

    private static String generateNextKey(String key) {
        // Only the first character of the previous key is incremented, so keys stay one character
        // long.
        return key.isEmpty() ? FIRST_KEY : String.valueOf((char) (key.charAt(0) + 1));
    }
}
