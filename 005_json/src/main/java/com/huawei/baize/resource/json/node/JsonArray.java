/*
 * Presents a JSON array as a java.util.List of plain Java values while also being a JsonNode.
 * Almost every List method forwards straight to a single backing list, so reads and writes through
 * this object and through that list act on the same data. Typed access goes through getJsonNode,
 * which wraps a raw element in a JsonNode view on demand. getJsonObject and getJsonArray narrow
 * that view and return null on a type mismatch. toString serialises the backing list through
 * JsonParseUtils.
 */
package com.huawei.baize.resource.json.node;

import com.huawei.baize.resource.exception.BaizeResourceException;
import com.huawei.baize.resource.json.JsonParseUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Json数组
 *
 */
public final class JsonArray extends JsonNode implements List<Object> {
    private static final Logger log = LoggerFactory.getLogger(JsonArray.class);

    /**
     * Backing store for all List operations; it may hold raw values as well as JsonNode instances,
     * since add accepts any Object.
     */
    private final List<Object> jsonArrayElements;

    /**
     * 构造函数
     *
     * @param initialCapacity 初始容量
     */
    public JsonArray(int initialCapacity) {
        this.jsonArrayElements = new ArrayList<>(initialCapacity);
    }

    /**
     * 构造函数
     *
     * @param jsonArrayElements jsonArrayElements
     */
    public JsonArray(List<Object> jsonArrayElements) {
        // The given list is kept as is, not copied, so later changes the caller makes show up in
        // this array and the reverse. createJsonNode relies on this to give nested lists a view
        // that writes through.
        this.jsonArrayElements = jsonArrayElements;
    }

    @Override
    public int size() {
        return jsonArrayElements.size();
    }

    @Override
    public boolean isEmpty() {
        return jsonArrayElements.isEmpty();
    }

    @Override
    public boolean contains(Object object) {
        return jsonArrayElements.contains(object);
    }

    @Override
    public boolean add(Object node) {
        return jsonArrayElements.add(node);
    }

    @Override
    public void add(int index, Object node) {
        jsonArrayElements.add(index, node);
    }

    @Override
    public Object get(int index) {
        return jsonArrayElements.get(index);
    }

    /**
     * 返回指定索引值的JsonNode对象
     *
     * @param index index
     * @return JsonNode
     */
    public JsonNode getJsonNode(int index) {
        // An index outside the backing list throws from that list's get, while a stored null
        // becomes JsonNull.INSTANCE rather than null.
        Object value = this.jsonArrayElements.get(index);
        return createJsonNode(value);
    }

    /**
     * 返回指定索引值的JsonObject对象
     *
     * @param index 索引
     * @return JsonObject
     */
    public JsonObject getJsonObject(int index) {
        // Returns null both for an element of another kind and for a null element, since a null
        // element wraps to JsonNull.
        JsonNode jsonNode = getJsonNode(index);
        if (jsonNode instanceof JsonObject) {
            return (JsonObject) jsonNode;
        }
        return null;
    }

    /**
     * 返回指定索引值的JsonArray对象
     *
     * @param index 索引
     * @return JsonArray
     */
    public JsonArray getJsonArray(int index) {
        JsonNode jsonNode = getJsonNode(index);
        if (jsonNode instanceof JsonArray) {
            return (JsonArray) jsonNode;
        }
        return null;
    }

    @Override
    public Object set(int index, Object node) {
        return jsonArrayElements.set(index, node);
    }

    @Override
    public boolean remove(Object obj) {
        return jsonArrayElements.remove(obj);
    }

    @Override
    public Object remove(int index) {
        return jsonArrayElements.remove(index);
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        return jsonArrayElements.containsAll(collection);
    }

    @Override
    public boolean addAll(Collection<? extends Object> collection) {
        return jsonArrayElements.addAll(collection);
    }

    @Override
    public boolean addAll(int index, Collection<? extends Object> collection) {
        return jsonArrayElements.addAll(index, collection);
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        return jsonArrayElements.removeAll(collection);
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        return jsonArrayElements.retainAll(collection);
    }

    @Override
    public void clear() {
        jsonArrayElements.clear();
    }

    @Override
    public int indexOf(Object obj) {
        return jsonArrayElements.indexOf(obj);
    }

    @Override
    public int lastIndexOf(Object obj) {
        return jsonArrayElements.lastIndexOf(obj);
    }

    @Override
    public Iterator<Object> iterator() {
        return jsonArrayElements.iterator();
    }

    @Override
    public ListIterator<Object> listIterator() {
        return jsonArrayElements.listIterator();
    }

    @Override
    public ListIterator<Object> listIterator(int index) {
        return jsonArrayElements.listIterator(index);
    }

    @Override
    public Object[] toArray() {
        return jsonArrayElements.toArray(new Object[]{});
    }

    @Override
    public <T> T[] toArray(T[] arr) {
        return jsonArrayElements.toArray(arr);
    }

    @Override
    public List<Object> subList(int fromIndex, int toIndex) {
        return jsonArrayElements.subList(fromIndex, toIndex);
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and hash code are those of the backing list, so a JsonArray compares equal to
        // any List with the same elements in the same order.
        return jsonArrayElements.equals(obj);
    }

    @Override
    public int hashCode() {
        return jsonArrayElements.hashCode();
    }

    @Override
    public String toString() {
        // A serialisation failure is logged at info level and turned into an empty string, so
        // toString does not throw BaizeResourceException.
        try {
            return JsonParseUtils.toJsonString(this.jsonArrayElements);
        } catch (BaizeResourceException e) {
            log.info("parse json string error", e);
            return "";
        }
    }


    /**
     * 创建JsonNode
     *
     * @param value Object
     * @return JsonNode
     */
    private JsonNode createJsonNode(Object value) {
        // Checks run in this order: an existing JsonNode is returned unchanged, and Number, String
        // and Boolean become JsonPrimitive. A List is wrapped in a new JsonArray that shares it,
        // and a HashMap, including subclasses such as LinkedHashMap, is wrapped in a JsonObject.
        // Anything else, including null and Map types outside HashMap such as TreeMap, falls
        // through to JsonNull.INSTANCE.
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
