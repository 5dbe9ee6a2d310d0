/*
 * Reduces every logical negation in an expression held as parallel lists of operators and
 * operands, rewriting both lists in place. A negation at ops index i acts on the operand at the
 * same index. Each reduction removes one entry from each list and stores the inverted Boolean back
 * at i.
 */
package com.huawei.baize.base.math.calculator;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

final class LogicNotOperation
{
    /**
     * Table of unary operators; its single entry is "!", which inverts a Boolean.
     */
    static final LogicNotOperation[] NOT_OPS =
            {
                    new LogicNotOperation(String.valueOf('!'), val -> !val)
            };

    static final List<String> NOT_OPERS =
            Arrays.stream(NOT_OPS).map(LogicNotOperation::getOper).collect(Collectors.toList());

    private String oper;

    private Function<Boolean, Boolean> calc;

    static void calculate(List<String> ops, List<Object> bools) {
        if (CollectionUtils.containsAny(ops, NOT_OPERS)) {
            // deal with !
            for (LogicNotOperation oper : NOT_OPS) {
                // The index advances only when nothing is reduced: a reduction shrinks ops, so the
                // next operator has moved into slot i and must be checked there.
                for (int i = 0; i < ops.size(); ) {
                    String curOp = ops.get(i);
                    if (oper.getOper().equals(curOp)) {
                        calcNotSet(ops, bools, i);
                    } else {
                        i++;
                    }
                }
            }
        }
    }

    private static void calcNotSet(List<String> ops, List<Object> obs, int i) {
        String removesStr = ops.remove(i);
        // The cast throws ClassCastException if the operand at i is not a Boolean.
        Boolean rValue = (Boolean) obs.remove(i);
        Boolean result = cale(rValue, removesStr);
        obs.add(i, result);
    }

    /**
     * Looks up the function by symbol and throws IllegalArgumentException for a symbol absent from
     * the table.
     */
    private static Boolean cale(Boolean value, String op) {
        return Arrays.stream(NOT_OPS).filter(ob -> ob.getOper().equals(op)).findAny()
                .map(ob -> ob.getCalc().apply(value))
                .orElseThrow(() -> new IllegalArgumentException("not support: " + op));
    }

    public String getOper() {
        return oper;
    }

    public Function<Boolean, Boolean> getCalc() {
        return calc;
    }

    public LogicNotOperation(String oper, Function<Boolean, Boolean> calc) {
        this.oper = oper;
        this.calc = calc;
    }
}
