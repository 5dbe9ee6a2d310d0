package com.huawei.baize.resource.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.huawei.baize.resource.ResourcePath;
import com.huawei.baize.resource.exception.BaizeResourceException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 从json串中获取键值对或指定路径下的对象数据
 */
public final class JsonSearchUtils {

    private JsonSearchUtils() {
    }

    /**
     获取给定key的顶层字段所对应值的json串

     @param jsonText json串
     @param key      指定键名
     @return 指定键名所对应的子json串
     @throws BaizeResourceException 节点读取操作异常
     */
    public static String getJsonStringByKey(String jsonText, String key)
        throws BaizeResourceException {
        final JsonNode result;
        try {
            // get(key) looks only at the top level and returns null when the key is absent or the
            // root is not an object; nested keys are not resolved.
            result = MapperHolder.getMapper().readTree(jsonText).get(key);
        } catch (IOException e) {
            throw new BaizeResourceException("parse json string error", e);
        }
        return JsonInnerHelper.parseJsonNodeToString(result, MapperHolder.getMapper());
    }

    /**
     获取给定路径的子节点数据的json串

     @param jsonText json串
     @param path     指定路径
     @return 指定路径下的子节点数据
     @throws BaizeResourceException 节点读取操作异常
     */
    public static String getJsonStringByPath(String jsonText, ResourcePath path)
        throws BaizeResourceException {
        JsonNode subNode = JsonInnerHelper.getJsonNodeByPath(jsonText, path, MapperHolder.getMapper());
        return JsonInnerHelper.parseJsonNodeToString(subNode, MapperHolder.getMapper());
    }

    /**
     获取给定路径的多个子节点数据的json串列表

     @param jsonText json串
     @param path     指定路径
     @return 指定路径下的子节点数据
     @throws BaizeResourceException 节点读取操作异常
     */
    public static List<String> getJsonStringsByPath(String jsonText, ResourcePath path)
        throws BaizeResourceException {
        List<JsonNode> jsonNodes = null;
        jsonNodes =
            JsonInnerHelper.getJsonNodesByPath(jsonText, path, MapperHolder.getMapper());
        // One generator and one writer serve all nodes; both are closed when the loop ends or
        // fails.
        try (StringWriter writer = new StringWriter();
            JsonGenerator jsonGenerator =
                MapperHolder.getMapper().getFactory().createGenerator(writer)) {
            List<String> res = new ArrayList<>();
            // No matched nodes gives an empty list.
            for (JsonNode jsonNode : jsonNodes) {
                // 使用JsonGenerator串行输出JsonNode，避免格式化
                MapperHolder.getMapper().writeTree(jsonGenerator, jsonNode);
                // Taken right after writeTree, so the entry holds only this node's text.
                res.add(writer.toString());
                // Clears the shared buffer; without it each entry would also contain all earlier
                // nodes.
                writer.getBuffer().setLength(0);
            }
            return res;
        } catch (IOException e) {
            throw new BaizeResourceException("parse json string error", e);
        }
    }

    /**
     从顶层获取给定key的字段数据

     @param jsonText json串
     @param key      指定键名
     @param clazz  指定类
     @param <T>    泛型
     @return 指定键名所对应的子节点对象
     @throws BaizeResourceException 节点读取操作异常
     */
    public static <T> T getObjectByKey(String jsonText, String key, Class<T> clazz)
        throws BaizeResourceException {
        final JsonNode result;
        try {
            result = MapperHolder.getMapper().readTree(jsonText).get(key);
        } catch (IOException e) {
            throw new BaizeResourceException("parse json string error", e);
        }
        // convertValue returns null for null input, so an absent key gives null instead of an
        // exception.
        return MapperHolder.getMapper().convertValue(result, clazz);
    }

    /**
     获取给定路径下的子节点数据

     @param jsonText json串
     @param path     指定路径
     @param clazz  指定类
     @param <T>    泛型
     @return 指定路径下的子节点数据
     @throws BaizeResourceException 节点读取操作异常
     */
    public static <T> T getObjectByPath(String jsonText, ResourcePath path, Class<T> clazz)
        throws BaizeResourceException {
        JsonNode jsonNode = JsonInnerHelper.getJsonNodeByPath(jsonText, path, MapperHolder.getMapper());
        // Converts the node found at path; a node that does not fit clazz makes convertValue throw
        // IllegalArgumentException.
        return MapperHolder.getMapper().convertValue(jsonNode, clazz);
    }

    /**
     获取给定路径的所有节点数据，可应用于Main类型JsonPath

     @param jsonText json串
     @param path     指定路径
     @param clazz  指定类
     @param <T>    泛型
     @return 指定路径下的所有子节点列表
     @throws BaizeResourceException 节点读取操作异常
     */
    public static <T> List<T> getObjectsByPath(String jsonText, ResourcePath path, Class<T> clazz)
        throws BaizeResourceException {
        List<JsonNode> jsonNodes =
            JsonInnerHelper.getJsonNodesByPath(jsonText, path, MapperHolder.getMapper());
        List<T> res = new ArrayList<>();
        for (JsonNode jsonNode : jsonNodes) {
            // Each node is converted separately; one node that does not fit clazz throws
            // IllegalArgumentException and aborts the whole list.
            res.add(MapperHolder.getMapper().convertValue(jsonNode, clazz));
        }
        return res;
    }

    /**
     获取指定key的顶层字段数组数据

     @param jsonText json串
     @param key      指定键名
     @param clazz  指定类
     @param <T>    泛型
     @return 指定键名所对应的子节点数组数据
     @throws BaizeResourceException 节点读取操作异常
     */
    public static <T> List<T> getArrayByKey(String jsonText, String key, Class<T> clazz)
        throws BaizeResourceException {
        final JsonNode result;
        try {
            result = MapperHolder.getMapper().readTree(jsonText).get(key);
        } catch (IOException e) {
            throw new BaizeResourceException("parse json string error", e);
        }
        JavaType javaType =
            MapperHolder.getMapper().getTypeFactory()
                .constructCollectionType(List.class, clazz);
        // An absent key gives null, not an empty list.
        return MapperHolder.getMapper().convertValue(result, javaType);
    }

    /**
     获取给定路径下的子节点数组数据

     @param jsonText json串
     @param path     指定路径
     @param clazz  指定类
     @param <T>    泛型
     @return 指定路径下的子节点数组数据
     @throws BaizeResourceException 节点读取操作异常
     */
    public static <T> List<T> getArrayByPath(String jsonText, ResourcePath path, Class<T> clazz)
        throws BaizeResourceException {
        JsonNode jsonNode =
            JsonInnerHelper.getJsonNodeByPath(jsonText, path, MapperHolder.getMapper());
        JavaType javaType =
            MapperHolder.getMapper().getTypeFactory()
                .constructCollectionType(List.class, clazz);
        return MapperHolder.getMapper().convertValue(jsonNode, javaType);
    }

    /**
     获取给定路径下的所有子节点数组数据，可应用于Main类型JsonPath

     @param jsonText json串
     @param path     指定路径
     @param clazz  指定类
     @param <T>    泛型
     @return 指定路径下的子节点数组数据
     @throws BaizeResourceException 节点读取操作异常
     */
    public static <T> List<List<T>> getArraysByPath(String jsonText, ResourcePath path,
        Class<T> clazz) throws BaizeResourceException {
        List<JsonNode> jsonNodes =
            JsonInnerHelper.getJsonNodesByPath(jsonText, path, MapperHolder.getMapper());
        JavaType javaType =
            MapperHolder.getMapper().getTypeFactory()
                .constructCollectionType(List.class, clazz);
        List<List<T>> res = new ArrayList<>();
        for (JsonNode jsonNode : jsonNodes) {
            // Each matched node must itself be a JSON array; otherwise convertValue throws
            // IllegalArgumentException.
            res.add(MapperHolder.getMapper().convertValue(jsonNode, javaType));
        }
        return res;
    }
}
