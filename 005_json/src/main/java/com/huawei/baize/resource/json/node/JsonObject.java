/*
 * Presents a JSON object as a Map from String keys to plain Java values while also being a
 * JsonNode. Map operations forward to one backing map that is shared with whoever supplied it, not
 * copied. getJsonNode wraps a looked-up value in a JsonNode on demand, and getJsonObject and
 * getJsonArray narrow that result or return null. toString serialises the object through
 * JsonParseUtils.
 */
package com.huawei.baize.resource.json.node;

import com.huawei.baize.resource.exception.BaizeResourceException;
import com.huawei.baize.resource.json.JsonParseUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JsonObject
 *
 */
public final class JsonObject extends JsonNode implements Map<String, Object> {

    private static final Logger log = LoggerFactory.getLogger(JsonObject.class);

    /**
     * Backing map for every Map operation; values are stored as given, so it can mix raw values
     * with JsonNode instances.
     */
    private final Map<String, Object> jsonObjectElements;

    /**
     * 构造函数
     *
     * @param jsonObjectElements jsonObjectElements
     */
    public JsonObject(Map<String, Object> jsonObjectElements) {
        this.jsonObjectElements = jsonObjectElements;
    }

    @Override
    public boolean isEmpty() {
        return jsonObjectElements.isEmpty();
    }

    @Override
    public int size() {
        return jsonObjectElements.size();
    }

    @Override
    public boolean containsValue(Object value) {
        return jsonObjectElements.containsValue(value);
    }

    @Override
    public boolean containsKey(Object obj) {
        return jsonObjectElements.containsKey(obj);
    }

    @Override
    public Object get(Object key) {
        return jsonObjectElements.get(key);
    }

    /**
     * 通过key获取JsonNode
     *
     * @param key key
     * @return JsonNode
     */
    public JsonNode getJsonNode(Object key) {
        // A missing key and a key mapped to null both come back as JsonNull.INSTANCE, so this
        // method alone cannot tell them apart; containsKey can.
        Object value = this.jsonObjectElements.get(key);
        return createJsonNode(value);
    }

    /**
     * 通过key返回JsonNode的对应JsonObject对象
     *
     * @param key key值
     * @return JsonObject
     */
    public JsonObject getJsonObject(Object key) {
        JsonNode jsonNode = getJsonNode(key);
        if (jsonNode instanceof JsonObject) {
            return (JsonObject) jsonNode;
        }
        return null;
    }

    /**
     * 通过key返回JsonNode的对应JsonArray对象
     *
     * @param key key值
     * @return JsonArray
     */
    public JsonArray getJsonArray(Object key) {
        JsonNode jsonNode = getJsonNode(key);
        if (jsonNode instanceof JsonArray) {
            return (JsonArray) jsonNode;
        }
        return null;
    }

    @Override
    public Object put(String key, Object node) {
        return jsonObjectElements.put(key, node);
    }

    @Override
    public Object remove(Object key) {
        return jsonObjectElements.remove(key);
    }

    @Override
    public void putAll(Map<? extends String, ?> map) {
        jsonObjectElements.putAll(map);
    }

    @Override
    public void clear() {
        jsonObjectElements.clear();
    }

    @Override
    public Set<String> keySet() {
        return jsonObjectElements.keySet();
    }

    @Override
    public Collection<Object> values() {
        return jsonObjectElements.values();
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        return jsonObjectElements.entrySet();
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and hash code follow the backing map, so this object equals any Map with the
        // same entries.
        return jsonObjectElements.equals(obj);
    }

    @Override
    public int hashCode() {
        return jsonObjectElements.hashCode();
    }

    @Override
    public String toString() {
        try {
            // Serialises this wrapper itself rather than the backing map. A BaizeResourceException
            // is logged at info level and yields an empty string.
            return JsonParseUtils.toJsonString(this);
        } catch (BaizeResourceException e) {
            log.info("parse json string error", e);
            return "";
        }
    }

    private JsonNode createJsonNode(Object value) {
        // Uses the same conversion order as in JsonArray: a JsonNode is returned unchanged, and
        // Number, String and Boolean become JsonPrimitive. A List goes to a JsonArray sharing it,
        // and a HashMap or a subclass goes to a JsonObject sharing it. Everything else, null
        // included, becomes JsonNull.INSTANCE.
        if (value instanceof JsonNode) {
            return (JsonNode) value;
        }
        if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        }
        if (value instanceof String) {
            return new JsonPrimitive((String) value);
        }
        if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }
        if (value instanceof List) {
            return new JsonArray((List) value);
        }
        if (value instanceof HashMap) {
            return new JsonObject((HashMap) value);
        }
        return JsonNull.INSTANCE;
    }

}
