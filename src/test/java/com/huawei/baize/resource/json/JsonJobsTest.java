/*
 * Covers the JSON helpers: parsing and serializing, file and classpath loading, search by dotted
 * path with indexes and wildcards, modification, merging, comparison, splitting, validation and
 * the node tree. DOC is a shared fixture with a nested array and an explicit null. Each helper
 * takes it as text, so no test changes it for another.
 */
package com.huawei.baize.resource.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.baize.resource.ResourcePath;
import com.huawei.baize.resource.exception.BaizeResourceException;
import com.huawei.baize.resource.json.node.JsonArray;
import com.huawei.baize.resource.json.node.JsonNode;
import com.huawei.baize.resource.json.node.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JsonJobsTest {
    /**
     * a.b holds two objects whose c is 5 and 6; n is null so that null handling is checked.
     */
    private static final String DOC = "{\"a\":{\"b\":[{\"c\":5},{\"c\":6}]},\"n\":null}";

    @Test
    void parseAndSerialize() throws BaizeResourceException {
        Map<String, Object> map = JsonParseUtils.parseMap("{\"x\":1,\"y\":[true]}");
        // Small whole numbers come back as Integer in the parsed map.
        assertEquals(1, map.get("x"));
        // The output matches the input text exactly, so key order is kept and no spaces are added.
        assertEquals("{\"x\":1,\"y\":[true]}", JsonParseUtils.toJsonString(map));
        assertEquals(List.of(1L, 2L), JsonParseUtils.parseArray("[1,2]", Long.class));
        // Malformed input raises the checked BaizeResourceException.
        assertThrows(BaizeResourceException.class, () -> JsonParseUtils.parseMap("{x:"));
    }

    @Test
    void loadAndSaveFilesAndClasspath(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("o.json");
        // The map has a single entry, so key order cannot change the expected text.
        JsonUtils.write(file, Map.of("k", "v"));
        assertEquals("{\"k\":\"v\"}", Files.readString(file));
        assertEquals("v", JsonUtils.loadObject(file, Map.class).get("k"));
        // The resource must be on the test classpath; a missing resource throws IOException.
        assertEquals(List.of(1, 2, 3), JsonUtils.loadArrayFromClasspath("005_json/list.json", Integer.class));
        assertThrows(IOException.class, () -> JsonUtils.loadArrayFromClasspath("005_json/none.json", Integer.class));
    }

    @Test
    void searchByPath() throws BaizeResourceException {
        // Indexes are zero-based, so b[1] picks the object whose c is 6.
        assertEquals("6", JsonSearchUtils.getJsonStringByPath(DOC, new ResourcePath("a.b[1].c")));
        assertEquals(5, JsonSearchUtils.getObjectByPath(DOC, new ResourcePath("a.b[0].c"), Integer.class));
        // [*] collects c from every element of b, in array order.
        assertEquals(List.of(5, 6), JsonSearchUtils.getObjectsByPath(DOC, new ResourcePath("a.b[*].c"), Integer.class));
        assertEquals("{\"c\":5}", JsonSearchUtils.getJsonStringByPath(DOC, new ResourcePath("a.b[0]")));
        // A non-numeric index is rejected with the checked exception.
        assertThrows(BaizeResourceException.class,
            () -> JsonSearchUtils.getJsonStringByPath(DOC, new ResourcePath("a.b[x].c")));
    }

    @Test
    void modifyStatelessAndWithModifier() throws BaizeResourceException {
        // The stateless helpers take text and return text; this inserts key k, holding the parsed
        // value, into the object at a.
        assertEquals("{\"a\":{\"k\":{\"x\":1}}}",
            JsonModifyUtils.addObjectNode("{\"a\":{}}", new ResourcePath("a"), "k", "{\"x\":1}"));
        assertEquals("{\"a\":[1,2]}", JsonModifyUtils.addArrayElement("{\"a\":[1]}", new ResourcePath("a"), "2"));
        // The modifier keeps one parsed tree across calls, so both the update and the delete show
        // in getJsonText.
        JsonModifier modifier = JsonModifyUtils.generateJsonModifier(DOC);
        modifier.updateObjectNode(new ResourcePath("a.b[0]"), "c", "7");
        // Deleting index 1 after the update leaves only the first element, whose c is now 7.
        modifier.deleteArrayElement(new ResourcePath("a.b"), 1);
        assertEquals("{\"a\":{\"b\":[{\"c\":7}]},\"n\":null}", modifier.getJsonText());
        // Path a leads to an object, not an array, so adding an element fails.
        assertThrows(BaizeResourceException.class,
            () -> JsonModifyUtils.addArrayElement(DOC, new ResourcePath("a"), "1"));
    }

    @Test
    void mergeRecursiveAndDistinct() throws BaizeResourceException {
        // Both documents have b.c as an array, so the merge options decide how the two arrays
        // combine.
        String base = "{\"a\":1,\"b\":{\"c\":[1,2]}}";
        String source = "{\"b\":{\"c\":[2,3],\"d\":4}}";
        assertEquals("{\"a\":1,\"b\":{\"c\":[1,2,3],\"d\":4}}",
            JsonMergeUtils.merge(base, source, MergeOption.RECURSIVE, MergeOption.ARRAY_DISTINCT));
        // Without ARRAY_DISTINCT the arrays are appended and 2 appears twice; with it, the repeat
        // is dropped.
        assertEquals("{\"a\":1,\"b\":{\"c\":[1,2,2,3],\"d\":4}}",
            JsonMergeUtils.merge(base, source, MergeOption.RECURSIVE));
        // With no options the result equals the base text: b already exists in base and nothing
        // from source is merged into it.
        assertEquals(base, JsonMergeUtils.merge(base, source));
        // a is a number in base but an array in source, and the recursive merge throws on that
        // clash.
        assertThrows(IllegalArgumentException.class,
            () -> JsonMergeUtils.merge(base, "{\"a\":[1]}", MergeOption.RECURSIVE));
    }

    @Test
    void compareOrderSensitiveOrNot() throws IOException {
        // LENIENT ignores array order, even for arrays of objects; STRICT_ORDER does not.
        assertTrue(JsonCompareUtils.logicEquals("{\"a\":[1,2]}", "{\"a\":[2,1]}", JsonCompareOption.LENIENT));
        assertFalse(JsonCompareUtils.logicEquals("{\"a\":[1,2]}", "{\"a\":[2,1]}", JsonCompareOption.STRICT_ORDER));
        assertTrue(JsonCompareUtils.logicEquals("[{\"x\":1},{\"y\":2}]", "[{\"y\":2},{\"x\":1}]",
            JsonCompareOption.LENIENT));
        assertFalse(JsonCompareUtils.logicEquals("{\"a\":1}", "{\"a\":2}", JsonCompareOption.LENIENT));
    }

    @Test
    void splitAndValidate() throws BaizeResourceException {
        // Array f is cut into chunks of at most 2, each wrapped under the original key, so 3
        // elements give [1,2] and [3].
        List<String> parts = JsonSplitUtils.splitAndNoSign("{\"f\":[1,2,3]}", "f", 2);
        assertEquals(List.of("{\"f\":[1,2]}", "{\"f\":[3]}"), parts);
        // The signed form adds a sign_seq field, which is 2 for the second part, so the numbering
        // starts at 1.
        assertTrue(JsonSplitUtils.splitAndSign("{\"f\":[1,2,3]}", "f", 2).get(1).contains("\"sign_seq\":2"));
        assertTrue(JsonValidateUtils.isJsonObject(DOC));
        assertFalse(JsonValidateUtils.isJsonArray(DOC));
        assertFalse(JsonValidateUtils.isJsonString("{\"a\":"));
    }

    @Test
    void domWithPrimitivesAndNull() throws BaizeResourceException {
        // Primitives are read through asString, asLong, asDouble and asBoolean; the JSON null is
        // kept as a node that prints as null.
        JsonObject obj = JsonMapperUtils.toJsonObject("{\"s\":\"x\",\"i\":3,\"d\":1.5,\"t\":true,\"z\":null,\"l\":[1]}");
        assertEquals("x", obj.getJsonNode("s").asString());
        assertEquals(3L, obj.getJsonNode("i").asLong());
        assertEquals(1.5, obj.getJsonNode("d").asDouble());
        assertTrue(obj.getJsonNode("t").asBoolean());
        assertTrue(obj.getJsonNode("z").isJsonNull());
        assertEquals("null", obj.getJsonNode("z").toString());
        JsonArray arr = obj.getJsonArray("l");
        assertEquals(1, arr.size());
        JsonNode top = JsonMapperUtils.toJsonNode("42");
        assertEquals(42, top.toJsonPrimitive().asInt());
        // A top-level number has no object form, so toJsonObject returns null.
        assertNull(top.toJsonObject());
        assertEquals("[1,{\"a\":null}]", JsonMapperUtils.toJsonArray("[1,{\"a\":null}]").toString());
        // DOC is an object, so converting it to an array throws.
        assertThrows(BaizeResourceException.class, () -> JsonMapperUtils.toJsonArray(DOC));
    }
}
