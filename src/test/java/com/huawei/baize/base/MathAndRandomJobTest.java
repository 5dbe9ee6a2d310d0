/*
 * Checks numeric helpers: digit strings with an expected length, decimal formatting, merging of
 * overlapping ranges, a minimum, and random alphanumeric strings matched against a character-class
 * pattern.
 */
package com.huawei.baize.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.baize.base.math.DecimalUtils;
import com.huawei.baize.base.math.DigitUtils;
import com.huawei.baize.base.math.DiscreteSets;
import com.huawei.baize.base.math.Section;
import com.huawei.baize.base.math.SectionUtils;
import com.huawei.baize.base.math.SecureRandomUtils;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class MathAndRandomJobTest {
    @Test
    void digitsDecimalsSectionsAndDiscreteSets() {
        assertTrue(DigitUtils.isDigit("12345", 5));
        assertFalse(DigitUtils.isDigit("12a45"));
        // Two decimal places turn 3.14159 into "3.14".
        assertEquals("3.14", DecimalUtils.formatDecimal(3.14159, 2));
        // [1,3] and [2,5] overlap and merge into [1,5], while [7,8] stays separate, which gives
        // two sections.
        List<Section> merged = SectionUtils.merge(Arrays.asList(SectionUtils.buildSection(1, 3),
            SectionUtils.buildSection(2, 5), SectionUtils.buildSection(7, 8)));
        assertEquals(2, merged.size());
        assertEquals(5.0, merged.get(0).getMax());
        assertTrue(SectionUtils.isBetween(merged.get(1), 7.5));
        assertEquals(1, DiscreteSets.min(new int[] {4, 1, 9}));
    }

    @Test
    void secureRandomAlphaNumericStrings() throws Exception {
        String random = SecureRandomUtils.getRandomAlphaNumericString(32);
        assertTrue(random.matches("[0-9A-Za-z]{32}"), random);
        assertTrue(SecureRandomUtils.getStrongRandomAlphaNumericString(16).matches("[0-9A-Za-z]{16}"));
    }
}
