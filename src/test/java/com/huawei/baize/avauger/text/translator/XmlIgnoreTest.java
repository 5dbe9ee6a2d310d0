package com.huawei.baize.avauger.text.translator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class XmlIgnoreTest {
    @Test
    void dropsCharactersInvalidInXml() {
        String text = "a\u0000b\u0001c\td\ne\rf\uFFFEg\uFFFF\u4e2d";
        assertEquals("abc\td\ne\rfg\u4e2d", new Xml10Ignore().translate(text));
        assertEquals("ab\u0001c\td\ne\rfg\u4e2d", new Xml11Ignore().translate(text));
    }
}
