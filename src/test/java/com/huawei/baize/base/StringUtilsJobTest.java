package com.huawei.baize.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.baize.base.string.AnonymizeUtils;
import com.huawei.baize.base.string.CrlfSanitizers;
import com.huawei.baize.base.string.StringCheckUtils;
import com.huawei.baize.base.string.StringConvertUtils;
import com.huawei.baize.base.string.StringEscapeUtils;
import com.huawei.baize.base.string.StringFormatUtils;
import com.huawei.baize.base.string.StringSliceUtils;
import com.huawei.baize.base.string.StringVarCalcUtils;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class StringUtilsJobTest {
    @Test
    void checksChineseCharactersAndPunctuation() {
        assertTrue(StringCheckUtils.containsChineseChar("abc中文"));
        assertTrue(StringCheckUtils.containsChineseChar("abc，"));
        assertFalse(StringCheckUtils.containsChineseChar("abc,"));
        assertTrue(StringCheckUtils.isPrintable("ab 中文。"));
        assertFalse(StringCheckUtils.isPrintable("ab\u0001"));
    }

    @Test
    void convertsFormatsSlicesAndEscapes() throws Exception {
        assertEquals("616263", StringConvertUtils.strToHexStr("abc").toLowerCase());
        assertEquals("abc", StringConvertUtils.hexStrToStr("616263"));
        assertEquals("{} a=1, b=x", StringFormatUtils.format("\\{} a={}, b={}", 1, "x"));
        assertEquals("bc", StringSliceUtils.slice("abcd", 1, 3));
        assertEquals("cd", StringSliceUtils.slice("abcd", "[2:]"));
        String escaped = StringEscapeUtils.escape("a\"中\n", true);
        assertEquals("a\\\"\\u4E2D\\n", escaped);
        assertEquals("a\"中\n", StringEscapeUtils.unescape(escaped));
    }

    @Test
    void replacesVariables() {
        Map<String, String> values = new HashMap<>();
        values.put("key1", "value1");
        values.put("key2", "value2");
        assertEquals("<b>value1</b>+<b>value2</b>",
            StringVarCalcUtils.replaceVars("${key1}+${key2}", "${", "}", values, v -> "<b>" + v + "</b>"));
    }

    @Test
    void anonymizesAndSanitizes() {
        assertEquals("abc**fgh", AnonymizeUtils.anonymize("abcdefgh", 2));
        assertEquals("ab**@x.com", AnonymizeUtils.anonymizeEmail("abcd@x.com", 2));
        assertEquals("a_b_c", CrlfSanitizers.sanitize("a\rb%0ac"));
    }
}
