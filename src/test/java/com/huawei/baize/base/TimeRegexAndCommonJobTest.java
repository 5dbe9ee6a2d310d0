/*
 * Checks time formatting and arithmetic, the regex validators, argument checks and BiEnum lookup
 * by value, with and without a default.
 */
package com.huawei.baize.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.baize.base.common.BiEnum;
import com.huawei.baize.base.common.Conditions;
import com.huawei.baize.base.regex.RegexValidUtils;
import com.huawei.baize.base.time.TimeConvertUtils;
import com.huawei.baize.base.time.TimeOperateUtils;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

import org.junit.jupiter.api.Test;

class TimeRegexAndCommonJobTest {
    /**
     * Test enum that maps each constant to an Integer value for the BiEnum.from lookups.
     */
    enum Color implements BiEnum<Integer> {
        RED(1), BLUE(2);

        private final int value;

        Color(int value) {
            this.value = value;
        }

        @Override
        public Integer getValue() {
            return value;
        }
    }

    @Test
    void convertsAndOperatesTime() {
        LocalDateTime time = LocalDateTime.of(2024, 2, 28, 10, 30, 0);
        assertEquals("2024-02-28 10:30:00", TimeConvertUtils.localDateTimeToString(time, "yyyy-MM-dd HH:mm:ss"));
        // 2024 is a leap year, so two days after 28 February is 1 March, not 2 March.
        assertEquals(LocalDateTime.of(2024, 3, 1, 10, 30), TimeOperateUtils.plusFromLocalDateTime(time, 2, ChronoUnit.DAYS));
        // 10:30 to 12:00 is 90 minutes.
        assertEquals(90L, TimeOperateUtils.timePeriod("2024-02-28 10:30:00", "2024-02-28 12:00:00",
            "yyyy-MM-dd HH:mm:ss", ChronoUnit.MINUTES));
    }

    @Test
    void validatesWithRegex() {
        assertTrue(RegexValidUtils.checkEmail("john.doe@example.com"));
        assertFalse(RegexValidUtils.checkEmail("john.doe@"));
        assertTrue(RegexValidUtils.checkPostCode("518129"));
        assertFalse(RegexValidUtils.checkPostCode("51812"));
        assertTrue(RegexValidUtils.checkPhone("13812345678"));
        assertTrue(RegexValidUtils.checkIdCard("11010519491231002X"));
        // The hyphen fails the digits-and-letters check but passes the variant that also accepts a
        // line character.
        assertFalse(RegexValidUtils.checkDigitLetter("ab-1"));
        assertTrue(RegexValidUtils.checkDigitLetterLine("ab-1"));
    }

    @Test
    void conditionsAndBiEnum() {
        // A false condition throws IllegalArgumentException; a true one returns without throwing.
        assertThrows(IllegalArgumentException.class, () -> Conditions.requireArgument(false, "bad %s", "x"));
        Conditions.requireArgument(true, "never");
        assertEquals(Color.BLUE, BiEnum.from(2, Color.class));
        // 3 matches no constant, so the two-argument form throws while the three-argument form
        // returns the default given.
        assertThrows(IllegalArgumentException.class, () -> BiEnum.from(3, Color.class));
        assertEquals(Color.RED, BiEnum.from(3, Color.class, Color.RED));
    }
}
