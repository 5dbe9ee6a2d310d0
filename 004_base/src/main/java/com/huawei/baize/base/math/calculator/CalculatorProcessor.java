/*
 * Evaluates a preprocessed expression by repeated rewriting: the last '(' group is solved, spliced
 * back as text, and the whole string is evaluated again until no parentheses remain. Inside a
 * group, ternaries are resolved from the last '?' leftward. Plain operator chains are split into
 * an operator list and an operand list, which the int-cast, arithmetic, relational, logical and
 * not stages reduce in that order. The keys list and hashMap, filled by Calculator beforehand,
 * hold the quoted literals, and a result equal to a key is returned as its stored text.
 */
package com.huawei.baize.base.math.calculator;

import static com.huawei.baize.base.math.calculator.Constants.CONDITION_CH;
import static com.huawei.baize.base.math.calculator.Constants.LPAREN_CH;
import static com.huawei.baize.base.math.calculator.Constants.NOT_CH;
import static com.huawei.baize.base.math.calculator.Constants.OPER_TIP;
import static com.huawei.baize.base.math.calculator.Constants.RPAREN_CH;
import static com.huawei.baize.base.math.calculator.Constants.SELECT_CH;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/*
 * 计算器操作类，保持计算器所有运算能力
 *
 * */
final class CalculatorProcessor {

    private static final int INITIAL_CAPACITY = 8;

    /**
     * Maps each one-character key to its quoted literal text; the relational stage receives this
     * map.
     */
    final Map<String, String> hashMap = new HashMap<>(INITIAL_CAPACITY);

    final List<String> keys = new ArrayList<>();

    /*
    *
    * 计算表达式 如：((6+4)/1) / 2
重复调用本身，直至无法拆分，返回计算结果
* */
    String calculate(String express) {
        // The last '(' starts a group with no '(' inside, because the first ')' after it closes
        // it. Example: ((6+4)/1)/2 solves 6+4 first, splices its result in place of (6+4), and
        // evaluates the rebuilt string again.
        int lastLeftIndex = StringUtils.lastIndexOf(express, LPAREN_CH);
        if (lastLeftIndex != -1) {
            return calcWithBrace(express, lastLeftIndex);
        }

        String result = calcWithoutBrace(express);
        // A whole expression that reduces to a literal key yields the literal's text instead of
        // the key.
        if (keys.contains(result)) {
            return hashMap.get(result);
        }

        return result;
    }

    long calculateToLong(String express) {
        // Math.round rounds halves up, so 2.5 becomes 3.
        return Math.round(Double.parseDouble(calculate(express)));
    }

    private String calcWithBrace(String express, int lastLeftIndex) {
        int rightIndex = express.indexOf(RPAREN_CH, lastLeftIndex);
        if (rightIndex == -1) {
            throw new IllegalArgumentException(OPER_TIP);
        }

        String subExp = express.substring(lastLeftIndex + 1, rightIndex);

        // A '!' directly before the group goes to calcNot, which solves the group but keeps the
        // '!' in the text for the later not stage and skips the literal shortcut below.
        if (lastLeftIndex != 0 && express.charAt(lastLeftIndex - 1) == NOT_CH) {
            return calcNot(express, lastLeftIndex, rightIndex, subExp);
        }

        String result = calcWithoutBrace(subExp);
        // A literal is returned directly only when the group spans the whole expression; otherwise
        // the key stays in the text as a single-token operand for the enclosing operators.
        if (keys.contains(result) && lastLeftIndex == 0 && rightIndex == express.length() - 1) {
            return hashMap.get(result);
        }

        String op = express.substring(0, lastLeftIndex) + result + express.substring(rightIndex + 1);
        return calculate(op);
    }

    private String calcNot(String express, int leftIndex, int rightIndex, String subExp) {
        String result = calcWithoutBrace(subExp);

        String op = express.substring(0, leftIndex) + result + express.substring(rightIndex + 1);
        return calculate(op);
    }

    // 不能保证不含 ()
    private String calcWithoutBrace(String express) {
        // A bare key is already an operand and is returned unchanged.
        if (keys.contains(express)) {
            return express;
        }

        String op = CalculatorTools.replaceNegative(express);
        int lastLeftIndex = StringUtils.lastIndexOf(op, CONDITION_CH);
        if (lastLeftIndex != -1) {
            return calcCondition(op, lastLeftIndex);
        }

        return calcExpress(op);
    }

    /*
    *
    * 寻找最后一个问号，判断左边表达式，执行正确或错误分支
* */
    private String calcCondition(String express, int leftIndex) {
        // The branch separator is the first ':' after the last '?', so in nested ternaries the
        // innermost is resolved first; a '?' with no ':' after it raises IllegalArgumentException.
        int rightIndex = express.indexOf(SELECT_CH, leftIndex);
        if (rightIndex == -1) {
            throw new IllegalArgumentException(OPER_TIP);
        }
        int nextRightIndex = express.indexOf(SELECT_CH, rightIndex + 1);

        String leftExp = express.substring(leftIndex + 1, rightIndex);
        // The false branch runs up to the next ':' or to the end; the text from that ':' on is
        // kept for the enclosing ternary.
        String rightExp = nextRightIndex == -1 ? express.substring(rightIndex + 1)
                : express.substring(rightIndex + 1, nextRightIndex);
        String op = updateExpress(leftIndex, express, nextRightIndex, leftExp, rightExp);

        return calcWithoutBrace(op);
    }

    private String updateExpress(int leftIndex, String express, int nextRightIndex, String leftExp, String rightExp) {
        // The condition is the text between the previous '?' or ':' and this '?'. Example: 3>4?5:6
        // has no earlier marker, so splitIndex is -1, the condition 3>4 evaluates to false, and
        // the expression becomes 6.
        int preLeftIndex = express.lastIndexOf(CONDITION_CH, leftIndex - 1);
        int preRightIndex = express.lastIndexOf(SELECT_CH, leftIndex - 1);
        int splitIndex = Math.max(preRightIndex, preLeftIndex);

        String result = calcExpress(express.substring(splitIndex + 1, leftIndex));
        String op;
        if (result.equals(Boolean.toString(true))) {
            op = getExpress(express, nextRightIndex, leftExp, splitIndex);
        } else {
            if (!result.equals(Boolean.toString(false))) {
                // A condition that reduces to anything other than the strings true or false is
                // rejected.
                throw new IllegalArgumentException(OPER_TIP);
            }
            op = getExpress(express, nextRightIndex, rightExp, splitIndex);
        }
        return op;
    }

    /**
     * Text up to and including the previous marker is kept, the chosen branch replaces the
     * ternary, and the rest from the next ':' on is appended.
     */
    private String getExpress(String express, int nextRightIndex, String result, int preLeftIndex) {
        if (nextRightIndex == -1) {
            return express.substring(0, preLeftIndex + 1) + result;
        } else {
            return express.substring(0, preLeftIndex + 1) + result + express.substring(nextRightIndex);
        }
    }

    private String calcExpress(String express) {
        String op = CalculatorTools.replaceNegative(express);
        op = CalculatorTools.transformLogicNot(op);
        // With no operator found, the input text is returned as it is.
        List<String> ops = CalculatorTools.getOperatorList(op);

        if (ops.isEmpty()) {
            return express;
        }

        return cale(op, ops);
    }

    /**
     * Each stage takes the operators it handles out of ops and replaces their operands in obs with
     * results; once ops is empty, the single remaining operand is the answer. After the int-cast
     * stage the answer is the operand's intValue. If operators survive every stage, the text is
     * returned unchanged.
     */
    private String cale(String express, List<String> ops) {
        List<Object> obs = CalculatorTools.getObjectList(express);

        IntOperation.calculate(ops, obs);
        if (ops.isEmpty()) {
            return String.valueOf(((Number) obs.get(0)).intValue());
        }

        MathOperation.calculate(ops, obs);
        if (ops.isEmpty()) {
            return String.valueOf(obs.get(0));
        }

        RelationOperation.calculate(ops, obs, hashMap);
        if (ops.isEmpty()) {
            return String.valueOf(obs.get(0));
        }

        LogicOperation.calculate(ops, obs);
        if (ops.isEmpty()) {
            return String.valueOf(obs.get(0));
        }

        LogicNotOperation.calculate(ops, obs);
        if (ops.isEmpty()) {
            return String.valueOf(obs.get(0));
        }

        return express;
    }
}
