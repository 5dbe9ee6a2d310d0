/*
 * Tests the PwdStrengthChecker singleton on fixed passwords. It covers the default rules, a
 * complexity level, a CheckParam with a minimum length, and Condition checks that report the
 * failing rule as a CheckRuleEnum.
 */
package com.huawei.baize.security.misc.pwd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.baize.security.misc.pwd.base.CheckRuleEnum;
import com.huawei.baize.security.misc.pwd.base.PwdComplexityEnum;

import org.junit.jupiter.api.Test;

class PwdStrengthCheckerTest {
    private final PwdStrengthChecker checker = PwdStrengthChecker.getInstance();

    @Test
    void strengthRules() {
        // Eight lowercase letters plus a digit pass the defaults; eight letters alone fail, and so
        // does the four-character "Ab1!".
        assertTrue(checker.isAcceptableByDefaultRules("abcdefg1".toCharArray()));
        assertFalse(checker.isAcceptableByDefaultRules("abcdefgh".toCharArray()));
        assertFalse(checker.isAcceptableByDefaultRules("Ab1!".toCharArray()));
        // At HIGH, the password with "!" passes and the same length without a special character
        // fails.
        assertTrue(checker.isAcceptable("Abcdef1!x".toCharArray(), PwdComplexityEnum.HIGH));
        assertFalse(checker.isAcceptable("Abcdef12x".toCharArray(), PwdComplexityEnum.HIGH));
        // longerThan(12) refuses the nine-character password even at LOW complexity.
        assertFalse(checker.isAcceptable("Abcdef12x".toCharArray(),
            CheckParam.builder().longerThan(12).complexityEnum(PwdComplexityEnum.LOW).build()));
        assertEquals(CheckRuleEnum.CHECK_PASSED, checker.allSatisfied("Abcdef1!x".toCharArray(),
            new Condition().enableDigits().enableUpperCases().enableSpecialChars()));
        // Digits are present, so the missing special character is the rule reported.
        assertEquals(CheckRuleEnum.SPECIAL_CHAR_NOT_MATCH,
            checker.allSatisfied("Abcdef12x".toCharArray(), new Condition().enableDigits().enableSpecialChars()));
        // "ccc" is a run of three equal characters, which is reported with a repeat size of 3.
        assertEquals(CheckRuleEnum.REPEAT_NOT_MATCH,
            checker.allSatisfied("Abccc12x".toCharArray(), new Condition().setNotAllowedRepeatSize(3)));
    }
}
