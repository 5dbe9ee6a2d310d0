/*
 * Evaluates expression strings with Calculator and checks precedence (1+2*3 gives 7), parentheses,
 * comparison and logic operators, string equality and the ternary operator. Results come back as a
 * string or as a long.
 */
package com.huawei.baize.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.baize.base.math.calculator.Calculator;

import org.junit.jupiter.api.Test;

class CalculatorTest {
    @Test
    void calculatesArithmeticComparisonLogicAndStrings() {
        assertEquals("7", Calculator.calculate("1+2*3"));
        assertEquals(9L, Calculator.calculateToLong("(1+2)*3"));
        assertEquals("true", Calculator.calculate("(1+2)*3 > 8 && 2 == 2"));
        assertEquals("false", Calculator.calculate("1 > 2 || 3 < 2"));
        assertEquals("1", Calculator.calculate("\"abc\" == \"abc\" ? 1 : 2"));
    }
}
