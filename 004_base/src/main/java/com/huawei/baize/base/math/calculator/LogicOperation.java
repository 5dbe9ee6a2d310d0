/*
 * Reduces the binary && and || operators in an expression held as parallel lists, where the
 * operator at ops index i joins operands i and i+1. Precedence comes from the grouped table: each
 * group gets one full left-to-right pass, so every && is evaluated before any ||. Each reduction
 * leaves a single Boolean in place of the two operands.
 */
package com.huawei.baize.base.math.calculator;

import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

final class LogicOperation
{
    /**
     * Each inner array is one precedence level, listed from highest to lowest; operators sharing
     * an array would be reduced in the same pass.
     */
    private static final LogicOperation[][] LOGIC_OPS =
            {
                    {
                            new LogicOperation("&&", Boolean::logicalAnd)
                    },
                    {
                            new LogicOperation("||", Boolean::logicalOr)
                    }
            };

    static final List<String> LOGIC_OPERS =
            Arrays.stream(LOGIC_OPS).flatMap(Arrays::stream).map(LogicOperation::getOper)
                    .collect(Collectors.toList());

    private String oper;

    private BiFunction<Boolean, Boolean, Boolean> calc;

    static void calculate(List<String> ops, List<Object> bools) {
        if (CollectionUtils.containsAny(ops, LOGIC_OPERS)) {
            // in order deal with && first, then ||
            for (LogicOperation[] opers : LOGIC_OPS) {
                // Example: for a || b && c, ops is [||, &&] and operands are [a, b, c]; the &&
                // pass skips index 0 and reduces index 1 to b && c, then the || pass yields a ||
                // (b && c).
                for (int i = 0; i < ops.size(); ) {
                    String curOp = ops.get(i);
                    if (Arrays.stream(opers).map(LogicOperation::getOper).anyMatch(oper -> oper.equals(curOp))) {
                        calcLogicSet(ops, bools, i);
                    } else {
                        i++;
                    }
                }
            }
        }
    }

    private static void calcLogicSet(List<String> ops, List<Object> obs, int i) {
        // && or ||
        String removedStr = ops.remove(i);
        // Removing at i twice takes the left operand and then the right one, which has just
        // shifted down into slot i.
        Boolean lValue = (Boolean) obs.remove(i);
        Boolean rValue = (Boolean) obs.remove(i);
        Boolean result = cale(lValue, rValue, removedStr);
        obs.add(i, result);
    }

    private static Boolean cale(Boolean lvalue, Boolean rValue, String op) {
        return Arrays.stream(LOGIC_OPS).flatMap(Arrays::stream).filter(ob -> ob.getOper().equals(op)).findAny()
                .map(ob -> ob.getCalc().apply(lvalue, rValue))
                .orElseThrow(() -> new IllegalArgumentException("not support: " + op));
    }

    public String getOper() {
        return oper;
    }

    public BiFunction<Boolean, Boolean, Boolean> getCalc() {
        return calc;
    }

    public LogicOperation(String oper, BiFunction<Boolean, Boolean, Boolean> calc) {
        this.oper = oper;
        this.calc = calc;
    }
}
