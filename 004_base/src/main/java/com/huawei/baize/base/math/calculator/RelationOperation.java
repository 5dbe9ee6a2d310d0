/*
 * Evaluates comparison operators in an expression held as parallel lists, where the operator at
 * ops index i sits between operands i and i+1, replacing each pair with a Boolean. Numbers support
 * all six comparisons. Booleans and Strings support only == and !=, and Strings are compared
 * through the values they map to in the supplied map. Each operator symbol gets its own
 * left-to-right pass in table order, and mismatched operand types throw IllegalArgumentException.
 */
package com.huawei.baize.base.math.calculator;

import com.huawei.baize.base.math.MathUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

final class RelationOperation
{
    // 比较运算符
    private static final RelationOperation[] RELATION_OPS =
            {
                    // left:right  <= value
                    new RelationOperation("<=", (lv, rv) -> lv.doubleValue() <= rv.doubleValue()),
                    // left:right  < value
                    new RelationOperation("<", (lv, rv) -> lv.doubleValue() < rv.doubleValue()),
                    // left:right  >= value
                    new RelationOperation(">=", (lv, rv) -> lv.doubleValue() >= rv.doubleValue()),
                    // left:right  > value
                    new RelationOperation(">", (lv, rv) -> lv.doubleValue() > rv.doubleValue()),
                    // left:right = value
                    new RelationOperation("==", (lv, rv) -> MathUtils.doubleComp(lv.doubleValue(), rv.doubleValue())),
                    // left:right != value
                    new RelationOperation("!=", (lv, rv) -> !MathUtils.doubleComp(lv.doubleValue(), rv.doubleValue()))
            };

    static final List<String> RELATION_OPERS =
            Arrays.stream(RELATION_OPS).map(RelationOperation::getOper).collect(Collectors.toList());

    private String oper;

    private BiFunction<Number, Number, Boolean> calc;

    /**
     * hashMap maps string operands to the values compared in their place; it is read only for
     * String pairs.
     */
    static void calculate(List<String> ops, List<Object> obs, Map<String, String> hashMap) {
        if (CollectionUtils.containsAny(ops, RELATION_OPERS)) {
            for (RelationOperation oper : RELATION_OPS) {
                for (int i = 0; i < ops.size(); ) {
                    String curOp = ops.get(i);
                    if (oper.getOper().equals(curOp)) {
                        // Rejects an operator directly followed by another comparison operator, so
                        // a chain like a < b < c throws instead of being reduced.
                        if ((i + 1) < ops.size() && RELATION_OPERS.contains(ops.get(i + 1))) {
                            throw new IllegalArgumentException("operator is wrong.");
                        }
                        calcRelationSet(ops, obs, i, hashMap);
                    } else {
                        i++;
                    }
                }
            }
        }
    }

    private static void calcRelationSet(List<String> ops, List<Object> obs, int i, Map<String, String> hashMap) {
        String removedStr = ops.remove(i);
        Object lObj = obs.remove(i);
        Object rObj = obs.remove(i);
        // Both operands must share a type; a Number against a Boolean, or a String against a
        // Number, falls to the final throw.
        if (lObj instanceof String && rObj instanceof String) {
            boolean result = strCmp((String) lObj, (String) rObj, hashMap);
            calcStrCmp(obs, i, removedStr, result);
        } else if (lObj instanceof Number && rObj instanceof Number) {
            boolean result = cale((Number) lObj, (Number) rObj, removedStr);
            obs.add(i, result);
        } else if (lObj instanceof Boolean && rObj instanceof Boolean) {
            // != or ==
            calcBoolCmp(obs, i, removedStr, (Boolean) lObj, (Boolean) rObj);
        } else {
            throw new IllegalArgumentException("operator is wrong.");
        }
    }

    /**
     * Only equality operators apply to strings: != inverts the result from strCmp, and any
     * ordering operator throws.
     */
    private static void calcStrCmp(List<Object> obs, int i, String oper, boolean result) {
        if (oper.equals("==")) {
            obs.add(i, result);
        } else if (oper.equals("!=")) {
            obs.add(i, !result);
        } else {
            throw new IllegalArgumentException("operator is wrong.");
        }
    }

    // 这里直接替换成String比较，不考虑中间的操作，就是简单的比较
    private static boolean strCmp(String lValue, String rValue, Map<String, String> hashMap) {
        // Both strings must be keys of the map, and their mapped values are compared with equals:
        // keys x and y both mapped to A compare equal. A missing key throws before the operator is
        // checked.
        if (hashMap.containsKey(lValue) && hashMap.containsKey(rValue)) {
            return hashMap.get(lValue).equals(hashMap.get(rValue));
        } else {
            throw new IllegalArgumentException("operator is wrong.");
        }
    }

    private static void calcBoolCmp(List<Object> obs, int i, String oper, Boolean lbool, Boolean rbool) {
        if (oper.equals("==")) {
            // Compares the unboxed values, so two distinct Boolean objects holding true are equal.
            obs.add(i, lbool.booleanValue() == rbool.booleanValue());
        } else if (oper.equals("!=")) {
            obs.add(i, lbool.booleanValue() != rbool.booleanValue());
        } else {
            throw new IllegalArgumentException("operator is wrong.");
        }
    }

    private static Boolean cale(Number lvalue, Number rValue, String op) {
        // Ordering comparisons use doubleValue, so a Long 3 and a Double 3.0 satisfy both <= and
        // >=.
        return Arrays.stream(RELATION_OPS).filter(ob -> ob.getOper().equals(op)).findAny()
                .map(ob -> ob.getCalc().apply(lvalue, rValue))
                .orElseThrow(() -> new IllegalArgumentException("not support: " + op));
    }

    public String getOper() {
        return oper;
    }

    public BiFunction<Number, Number, Boolean> getCalc() {
        return calc;
    }

    public RelationOperation(String oper, BiFunction<Number, Number, Boolean> calc) {
        this.oper = oper;
        this.calc = calc;
    }
}
