/*
 * Turns Jackson trees that are already parsed into objects of a given class, using one shared
 * mapper that skips JSON fields the class does not have.
 */
package com.huawei.bsp.util.Json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 基于Jackson的JsonReader，忽略未知字段。
 */
public class JsonReaderImpl implements JsonReader {
    /**
     * An ObjectMapper can be shared across threads once it is configured, so one static instance
     * serves every call.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    @Override
    public <T> T readValue(JsonNode node, Class<T> clazz) {
        if (node == null) {
            return null;
        }
        try {
            return MAPPER.treeToValue(node, clazz);
        } catch (JsonProcessingException e) {
            // A tree that cannot be bound, such as text where the class expects a number, becomes
            // an unchecked IllegalArgumentException naming the target class.
            throw new IllegalArgumentException("json node can not be read as " + clazz.getSimpleName(), e);
        }
    }

    @Override
    public <T> T readValue(JsonNode parent, String field, Class<T> clazz) {
        // JsonNode.get returns null for a missing field, so a missing field and a null parent both
        // yield null.
        return parent == null ? null : readValue(parent.get(field), clazz);
    }
}
