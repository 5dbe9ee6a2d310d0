package com.huawei.baize.security.misc.csv;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CsvCheckerTest {
    @Test
    void escapesFormulasAndQuotes() {
        assertEquals("\"abc\"", CsvChecker.csvHandleStr("abc"));
        assertEquals("\"a,\"\"b\"\"\"", CsvChecker.csvHandleStr("a,\"b\""));
        assertEquals("\" =1+2\"", CsvChecker.csvHandleStr("=1+2"));
        assertEquals("\"\t\uff20SUM(A1)\"", CsvChecker.csvHandleStr("\uff20SUM(A1)", ProtectMethod.TAB_WITH_STANDARD_FORMAT));
        assertEquals("\t\u0000-1", CsvChecker.csvHandleStr("\u0000-1", ProtectMethod.TAB_WITHOUT_STANDARD_FORMAT));
        assertEquals("a\"\"b", CsvChecker.csvHandleStr("a\"b", ProtectMethod.SPACE_WITHOUT_STANDARD_FORMAT));
        assertEquals("plain", CsvChecker.csvHandleStr("plain", ProtectMethod.SPACE_WITHOUT_STANDARD_FORMAT));
        assertEquals("", CsvChecker.csvHandleStr(""));
    }
}
