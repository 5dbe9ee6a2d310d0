/*
 * First reduction stage of the evaluator: each '#' in the operator list converts the operand at
 * the same index to a long and is removed. INT_OPS is the table of supported operators and their
 * functions, and INT_OPERS, derived from it, feeds the operator regex and operator check in
 * CalculatorTools. Other operators are left in ops for the later stages.
 */
package com.huawei.baize.base.math.calculator;

import static com.huawei.baize.base.math.calculator.Constants.CALC_TIP;
import static com.huawei.baize.base.math.calculator.Constants.INT_CH;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

final class IntOperation {
    /**
     * Number::longValue truncates toward zero, so 4.7 becomes 4 and -4.7 becomes -4.
     */
    private static final IntOperation[] INT_OPS = {new IntOperation(String.valueOf(INT_CH), Number::longValue)};

    static final List<String> INT_OPERS = Arrays.stream(INT_OPS)
            .map(IntOperation::getOper)
            .collect(Collectors.toList());

    private String oper;

    private Function<Number, Number> calc;

    // 是int运算符号就依次处理
    static void calculate(List<String> ops, List<Object> obs) {
        if (CollectionUtils.containsAny(ops, INT_OPERS)) {
            for (IntOperation oper : INT_OPS) {
                int i = 0;
                // i advances only when nothing was removed, because calcIntSet shrinks ops and the
                // next operator slides into index i.
                while (i < ops.size()) {
                    String curOp = ops.get(i);
                    if (oper.getOper().equals(curOp)) {
                        // 执行整型转换并移除操作符
                        calcIntSet(ops, obs, i);
                    } else {
                        i++;
                    }
                }
            }
        }
    }

    // 对第i个值执行整型转换，结果放回原位置
    private static void calcIntSet(List<String> ops, List<Object> obs, int i) {
        String removedStr = ops.remove(i);
        // The cast applies to the operand at the operator's own index; a Boolean or literal key
        // there fails the cast with ClassCastException.
        Number rValue = (Number) obs.remove(i);
        Number result = cale(rValue, removedStr);
        obs.add(i, result);
    }

    /*
    *  查找与传入的op相同的操作，不支持则抛出异常，支持则返回计算结果
    * */
    private static Number cale(Number value, String op) {
        // An unknown operator raises IllegalArgumentException with the not-support prefix;
        // calcIntSet passes only matched operators.
        return Arrays.stream(INT_OPS)
                .filter(ob -> ob.getOper().equals(op))
                .findAny()
                .map(ob -> ob.getCalc().apply(value))
                .orElseThrow(() -> new IllegalArgumentException(CALC_TIP + op));
    }

    public String getOper() {
        return oper;
    }

    public Function<Number, Number> getCalc() {
        return calc;
    }

    public IntOperation(String oper, Function<Number, Number> calc) {
        this.oper = oper;
        this.calc = calc;
    }
}
