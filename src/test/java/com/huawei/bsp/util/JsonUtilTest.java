/*
 * Exercises JSON writing and reading, keyed lookups in JSON read back from a file, and HTML
 * escaping. Objects are written compactly with fields in declaration order, or readably with tab
 * indents. Parse failures and a missing file come back as null rather than as exceptions.
 */
package com.huawei.bsp.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonUtilTest {
    /**
     * Public fields with defaults give a known expected output, and any field the parsed JSON
     * leaves out keeps its default.
     */
    public static class Item {
        public String name = "a\"b";
        public int count = 2;
        public List<String> tags = Arrays.asList("x", "y");
        public Map<String, Integer> sizes = Collections.singletonMap("s", 1);
        public Item child;
    }

    @Test
    void formatsObjectsAndParsesJson() throws Exception {
        Item item = new Item();
        item.child = new Item();
        item.child.tags = Collections.emptyList();
        // The quote inside name is written escaped, and the inner item's unset child is written as
        // null.
        assertEquals("{\"name\":\"a\\\"b\",\"count\":2,\"tags\":[\"x\",\"y\"],\"sizes\":{\"s\":1},\"child\":"
            + "{\"name\":\"a\\\"b\",\"count\":2,\"tags\":[],\"sizes\":{\"s\":1},\"child\":null}}",
            JsonUtil.formatObject(item));
        assertTrue(JsonUtil.formatReadable(new Item()).contains("\t\"count\" : 2,\n"));
        // a back reference is written by identity
        item.child.child = item;
        // The cycle item to child to item cannot be written in full. The expected text is the
        // class name, '@' and the hex identity hash, the default Object.toString form, since Item
        // has no override.
        assertTrue(JsonUtil.formatObject(item).endsWith("\"child\":\"" + Item.class.getName() + '@'
            + Integer.toHexString(System.identityHashCode(item)) + "\"}}"));

        Item parsed = JsonUtil.parseJsonToJava("{\"name\":\"n\",\"count\":5}", Item.class);
        assertEquals(5, parsed.count);
        // Empty objects still count as list elements.
        assertEquals(2, JsonUtil.parseJsonToJavaList("[{},{}]", Item.class).size());
        assertNull(JsonUtil.parseJsonToJava("{bad", Item.class));
    }

    @Test
    void jsonFileUtilReadsKeysAndFiltersArrays() throws Exception {
        // The file lives under the directory named by the _APP_TMP_DIR variable, so that variable
        // has to be set for this test.
        Path file = Paths.get(System.getenv("_APP_TMP_DIR"), "manifest.json");
        Files.createDirectories(file.getParent());
        Files.write(file, "{\"v\":1,\"list\":[{\"k\":\"a\",\"v\":1},{\"k\":\"b\",\"v\":2},{\"k\":\"a\",\"v\":3}]}"
            .getBytes(StandardCharsets.UTF_8));
        String json = JsonFileUtil.getJsonString(file.toString());
        // A numeric value is returned as its text.
        assertEquals("1", JsonFileUtil.getString("v", json));
        assertTrue(JsonFileUtil.containsKey("list", json));
        JsonNode list = JsonFileUtil.getJsonArray("list", json);
        assertEquals(3, JsonFileUtil.toList(list).size());
        // Keeps the elements whose k equals a, then takes their v values. The first and third
        // elements give [1, 3].
        assertEquals("[1, 3]", JsonFileUtil.getJsonObject("k", "a", "v", list).toString());
        // The single-value form returns the v of the element whose k is b.
        assertEquals("2", JsonFileUtil.getString("k", "b", "v", list));
        assertNull(JsonFileUtil.getJsonString(file + ".absent"));
    }

    @Test
    void escapesAngleBracketsAndHtml() {
        assertEquals("&lt;a href=&quot;x&quot;&gt;&amp;", StringEscapeUtils.escapeHtml4("<a href=\"x\">&"));
        // Only the angle brackets and the ampersand are escaped. The double quote stays as it is,
        // unlike with escapeHtml4.
        assertEquals("&lt;b&gt;\"&amp;", StringEscapeUtils.escapeAngleBrackets("<b>\"&"));
        assertEquals("<b>&", StringEscapeUtils.unescapeAngleBrackets("&lt;b&gt;&amp;"));
        assertEquals("é<", StringEscapeUtils.unescapeHtml4("&eacute;&lt;"));
    }
}
