/*
 * Evaluates the arithmetic operators of an expression held as parallel lists, where the operator
 * at ops index i sits between operands i and i+1. Each reduction takes both operands out and
 * inserts the result at i, shrinking both lists by one. Precedence follows the grouped table:
 * powers first, then multiply, divide and remainder, then add and subtract. Each group is reduced
 * left to right in its own pass.
 */
package com.huawei.baize.base.math.calculator;

import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

final class MathOperation
{
    /**
     * Precedence levels from highest to lowest. Because the power level is also scanned left to
     * right, 2 ^ 3 ^ 2 becomes (2 ^ 3) ^ 2 = 64. The power function always returns a Double.
     */
    private static final MathOperation[][] MATH_OPS =
            {
                    {
                            new MathOperation("^", (lv, rv) -> Math.pow(lv.doubleValue(), rv.doubleValue()))
                    },
                    {
                            new MathOperation("*", MathOperation::times),
                            new MathOperation("/", MathOperation::divide),
                            new MathOperation("%", MathOperation::mod)
                    },
                    {
                            new MathOperation("+", MathOperation::plus),
                            new MathOperation("-", MathOperation::minus)
                    }
            };

    static final List<String> MATH_OPERS =
            Arrays.stream(MATH_OPS).flatMap(Arrays::stream).map(MathOperation::getOper).collect(Collectors.toList());

    private String oper;

    private BiFunction<Number, Number, Number> calc;

    static void calculate(List<String> ops, List<Object> obs) {
        if (CollectionUtils.containsAny(ops, MATH_OPERS)) {
            // 乘方，乘除，加减
            for (MathOperation[] opers : MATH_OPS) {
                // Trace of 2 + 3 * 4: ops is [+, *] and operands are [2, 3, 4]. The multiply pass
                // skips index 0 and reduces index 1 to 12, leaving [2, 12], and the add pass gives
                // 14. The index only moves when nothing is reduced at it.
                for (int i = 0; i < ops.size(); ) {
                    String curOp = ops.get(i);
                    if (Arrays.stream(opers).map(MathOperation::getOper).anyMatch(oper -> oper.equals(curOp))) {
                        calcMathSet(ops, obs, i);
                    } else {
                        i++;
                    }
                }
            }
        }
    }

    private static void calcMathSet(List<String> ops, List<Object> obs, int i) {
        String removedStr = ops.remove(i);
        Number lValue = (Number) obs.remove(i);
        // The right operand has just shifted into slot i after the left one was removed.
        Number rValue = (Number) obs.remove(i);
        Number result = cale(lValue, rValue, removedStr);
        obs.add(i, result);
    }

    private static Number cale(Number lvalue, Number rValue, String op) {
        return Arrays.stream(MATH_OPS).flatMap(Arrays::stream).filter(ob -> ob.getOper().equals(op)).findAny()
                .map(ob -> ob.getCalc().apply(lvalue, rValue))
                .orElseThrow(() -> new IllegalArgumentException("not support: " + op));
    }

    /**
     * A pair where one side is a Double and the other a Double or Long is computed in double.
     * Every other pair goes through longValue and long arithmetic, so 6 * 7 stays a Long 42, and
     * long overflow wraps silently.
     */
    private static Number times(Number lv, Number rv) {
        if (lv instanceof Double && rv instanceof Double) {
            return lv.doubleValue() * rv.doubleValue();
        } else if (lv instanceof Long && rv instanceof Double) {
            return lv.longValue() * rv.doubleValue();
        } else if (lv instanceof Double && rv instanceof Long) {
            return lv.doubleValue() * rv.longValue();
        } else {
            return lv.longValue() * rv.longValue();
        }
    }

    /**
     * In the long branch division truncates toward zero, so 7 / 2 gives 3 and -7 / 2 gives -3. A
     * long divided by zero throws ArithmeticException, while the double branches yield infinity or
     * NaN.
     */
    private static Number divide(Number lv, Number rv) {
        if (lv instanceof Double && rv instanceof Double) {
            return lv.doubleValue() / rv.doubleValue();
        } else if (lv instanceof Long && rv instanceof Double) {
            return lv.longValue() / rv.doubleValue();
        } else if (lv instanceof Double && rv instanceof Long) {
            return lv.doubleValue() / rv.longValue();
        } else {
            return lv.longValue() / rv.longValue();
        }
    }

    /**
     * Remainder takes the sign of the left operand, so -7 % 3 gives -1 in the long branch; a zero
     * long divisor throws ArithmeticException.
     */
    private static Number mod(Number lv, Number rv) {
        if (lv instanceof Double && rv instanceof Double) {
            return lv.doubleValue() % rv.doubleValue();
        } else if (lv instanceof Long && rv instanceof Double) {
            return lv.longValue() % rv.doubleValue();
        } else if (lv instanceof Double && rv instanceof Long) {
            return lv.doubleValue() % rv.longValue();
        } else {
            return lv.longValue() % rv.longValue();
        }
    }

    private static Number plus(Number lv, Number rv) {
        if (lv instanceof Double && rv instanceof Double) {
            return lv.doubleValue() + rv.doubleValue();
        } else if (lv instanceof Long && rv instanceof Double) {
            return lv.longValue() + rv.doubleValue();
        } else if (lv instanceof Double && rv instanceof Long) {
            return lv.doubleValue() + rv.longValue();
        } else {
            return lv.longValue() + rv.longValue();
        }
    }

    private static Number minus(Number lv, Number rv) {
        if (lv instanceof Double && rv instanceof Double) {
            return lv.doubleValue() - rv.doubleValue();
        } else if (lv instanceof Long && rv instanceof Double) {
            return lv.longValue() - rv.doubleValue();
        } else if (lv instanceof Double && rv instanceof Long) {
            return lv.doubleValue() - rv.longValue();
        } else {
            return lv.longValue() - rv.longValue();
        }
    }

    public String getOper() {
        return oper;
    }

    public BiFunction<Number, Number, Number> getCalc() {
        return calc;
    }

    public MathOperation(String oper, BiFunction<Number, Number, Number> calc) {
        this.oper = oper;
        this.calc = calc;
    }
}
