/*
 * Converts JSON from text, readers, streams, files or arbitrary Java objects into this library's
 * JsonNode types in two passes. Each toJsonNode overload has a fresh Jackson ObjectMapper build a
 * Jackson tree. parseObject then turns that tree recursively into plain Java values (null, Number,
 * String, Boolean, ArrayList, LinkedHashMap), and createJsonNode wraps the top-level value in
 * JsonPrimitive, JsonArray, JsonObject or JsonNull. No state is kept between calls.
 */
package com.huawei.baize.resource.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.baize.resource.exception.BaizeResourceException;
import com.huawei.baize.resource.json.node.JsonArray;
import com.huawei.baize.resource.json.node.JsonNode;
import com.huawei.baize.resource.json.node.JsonNull;
import com.huawei.baize.resource.json.node.JsonObject;
import com.huawei.baize.resource.json.node.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * json mapper 工具类
 */
public final class JsonMapperUtils {
    /**
     * The class holds only static helpers, so instances are never created.
     */
    private JsonMapperUtils() {}

    /**
     * 将json字符串转JsonObject对象
     *
     * @param jsonObjText json字符串文本
     * @return JsonObject
     * @throws BaizeResourceException json解析异常
     */
    public static JsonObject toJsonObject(String jsonObjText) throws BaizeResourceException {
        // Parsing accepts any JSON value, so the top-level kind is checked only afterwards; for
        // example "[1,2]" yields a JsonArray and "null" yields JsonNull, and both end in the
        // exception below.
        JsonNode jsonNode = toJsonNode(jsonObjText);
        if (jsonNode instanceof JsonObject) {
            return (JsonObject) jsonNode;
        }

        throw new BaizeResourceException("parse json string error");
    }

    /**
     * 将json字符串转JsonArray对象
     *
     * @param jsonArrText json字符串文本
     * @return JsonArray
     * @throws BaizeResourceException json解析异常
     */
    public static JsonArray toJsonArray(String jsonArrText) throws BaizeResourceException {
        JsonNode jsonNode = toJsonNode(jsonArrText);
        if (jsonNode instanceof JsonArray) {
            return (JsonArray) jsonNode;
        }

        throw new BaizeResourceException("parse json string error");
    }

    /**
     * 将json字符串转JsonNode对象
     *
     * @param jsonText json字符串文本
     * @return JsonNode
     * @throws BaizeResourceException json解析异常
     */
    public static JsonNode toJsonNode(String jsonText) throws BaizeResourceException {
        // A new mapper per call means nothing is shared between calls or threads; Jackson's
        // JsonProcessingException is wrapped in BaizeResourceException with the cause kept.
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            com.fasterxml.jackson.databind.JsonNode jsonNode = objectMapper.readTree(jsonText);
            Object obj = parseObject(jsonNode);
            return createJsonNode(obj);
        } catch (JsonProcessingException e) {
            throw new BaizeResourceException("parse json string error", e);
        }
    }

    /**
     * InputStream转为JsonNode
     *
     * @param jsonInputStream jsonInputStream
     * @param charset charset
     * @return JsonNode
     * @throws BaizeResourceException BaizeResourceException
     */
    public static JsonNode toJsonNode(InputStream jsonInputStream, Charset charset) throws BaizeResourceException {
        // Try-with-resources closes the InputStreamReader, and with it the caller's stream, on
        // success and on failure; read errors become BaizeResourceException.
        try (InputStreamReader reader = new InputStreamReader(jsonInputStream, charset)) {
            return toJsonNode(reader);
        } catch (IOException e) {
            throw new BaizeResourceException("parse json string error", e);
        }
    }

    /**
     * reader转为JsonNode
     *
     * @param jsonReader jsonReader
     * @return JsonNode
     * @throws BaizeResourceException BaizeResourceException
     */
    public static JsonNode toJsonNode(Reader jsonReader) throws BaizeResourceException {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            com.fasterxml.jackson.databind.JsonNode jsonNode = objectMapper.readTree(jsonReader);
            Object obj = parseObject(jsonNode);
            return createJsonNode(obj);
        } catch (IOException e) {
            throw new BaizeResourceException("parse json string error", e);
        }
    }

    /**
     * json文件转DOM树
     *
     * @param jsonFile json文件
     * @return dom树
     * @throws IOException json解析异常
     */
    public static JsonNode toJsonNode(Path jsonFile) throws IOException {
        // Unlike the text, stream and reader overloads, read and parse errors here escape as plain
        // IOException rather than BaizeResourceException.
        ObjectMapper objectMapper = new ObjectMapper();
        com.fasterxml.jackson.databind.JsonNode jsonNode = objectMapper.readTree(jsonFile.toFile());
        Object obj = parseObject(jsonNode);
        return createJsonNode(obj);
    }

    /**
     * 对象转DOM树
     *
     * @param object 待转换的对象
     * @return dom树
     */
    public static JsonNode toJsonNode(Object object) {
        ObjectMapper objectMapper = new ObjectMapper();
        // valueToTree converts the object through Jackson's bean mapping without producing text; a
        // conversion failure propagates as Jackson's unchecked IllegalArgumentException, which is
        // not caught here.
        com.fasterxml.jackson.databind.JsonNode jsonNode = objectMapper.valueToTree(object);
        Object obj = parseObject(jsonNode);
        return createJsonNode(obj);
    }

    /**
     * Relies on parseObject producing exactly ArrayList and LinkedHashMap for containers; any
     * other value, including null, falls through to JsonNull.INSTANCE.
     */
    private static JsonNode createJsonNode(Object obj) {
        if (obj instanceof Number) {
            return new JsonPrimitive((Number) obj);
        } else if (obj instanceof String) {
            return new JsonPrimitive((String) obj);
        } else if (obj instanceof Boolean) {
            return new JsonPrimitive((Boolean) obj);
        } else if (obj instanceof ArrayList) {
            return new JsonArray((ArrayList) obj);
        } else if (obj instanceof LinkedHashMap) {
            return new JsonObject((LinkedHashMap) obj);
        } else {
            return JsonNull.INSTANCE;
        }
    }

    /**
     * 解析Json文件使用
     *
     * @param jsonNode jsonNode
     * @return Object
     */
    private static Object parseObject(com.fasterxml.jackson.databind.JsonNode jsonNode) {
        // Recurses depth-first through arrays and objects, so the recursion is as deep as the JSON
        // nesting.
        if (jsonNode.isNull()) {
            return null;
        } else if (jsonNode.isNumber()) {
            // Keeps the Number subtype the Jackson node holds; for example 7 read from text
            // becomes an Integer.
            return jsonNode.numberValue();
        } else if (jsonNode.isTextual()) {
            return jsonNode.textValue();
        } else if (jsonNode.isBoolean()) {
            return jsonNode.booleanValue();
        } else if (jsonNode.isArray()) {
            // Preallocated to the element count; element order is preserved, and nested JSON nulls
            // stay as Java null entries in the list.
            List<Object> list = new ArrayList<>(jsonNode.size());
            for (com.fasterxml.jackson.databind.JsonNode node : jsonNode) {
                list.add(parseObject(node));
            }
            return list;
        } else if (jsonNode.isObject()) {
            // LinkedHashMap keeps the field order of the source JSON, and its type is what
            // createJsonNode tests for.
            Map<String, Object> map = new LinkedHashMap<>(jsonNode.size());
            Iterator<Map.Entry<String, com.fasterxml.jackson.databind.JsonNode>> fields = jsonNode.fields();
            while (fields.hasNext()) {
                Map.Entry<String, com.fasterxml.jackson.databind.JsonNode> pair = fields.next();
                map.put(pair.getKey(), parseObject(pair.getValue()));
            }
            return map;
        }
        // Any node kind not matched above, such as binary or POJO nodes, maps to null, which
        // createJsonNode turns into JsonNull.
        return null;
    }
}
