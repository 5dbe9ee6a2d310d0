package com.huawei.baize.resource.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.huawei.baize.resource.exception.BaizeResourceException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 json解析工具类
 */
public final class JsonParseUtils {

    private JsonParseUtils() {
    }

    /**
     将对象转换为json字符串

     @param object 要转换的对象
     @return 转换后的json串
     @throws BaizeResourceException 解析异常
     */
    public static String toJsonString(Object object) throws BaizeResourceException {
        try {
            // Writing to an in-memory string only fails with JsonProcessingException; it is
            // wrapped so callers see one exception type.
            return MapperHolder.getMapper().writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new BaizeResourceException("parse json string error", e);
        }
    }

    /**
     将对象转换为json字符串

     @param object 要转换的对象
     @return 转换后的json串 ,如果转换失败则为空字符串
     */
    public static String toJsonStringNoExp(Object object) {
        try {
            return MapperHolder.getMapper().writeValueAsString(object);
        } catch (JsonProcessingException e) {
            // An empty string is never valid JSON, so callers can detect failure with an emptiness
            // check.
            return "";
        }
    }

    /**
     将json串解析为指定类对象

     @param inputStream json流
     @param clazz     指定类
     @param <T>       泛型
     @return 解析得到的对象
     @throws BaizeResourceException 解析异常
     */
    public static <T> T parseObject(InputStream inputStream, Class<T> clazz)
        throws BaizeResourceException {
        try {
            // The mapper closes the stream after reading by default, so it cannot be read again
            // afterwards.
            return MapperHolder.getMapper().readValue(inputStream, clazz);
        } catch (IOException e) {
            throw new BaizeResourceException("parse json string error", e);
        }
    }

    /**
     将json串解析为指定类对象

     @param reader json流
     @param clazz     指定类
     @param <T>       泛型
     @return 解析得到的对象
     @throws BaizeResourceException 解析异常
     */
    public static <T> T parseObject(Reader reader, Class<T> clazz)
        throws BaizeResourceException {
        try {
            return MapperHolder.getMapper().readValue(reader, clazz);
        } catch (IOException e) {
            throw new BaizeResourceException("parse json string error", e);
        }
    }

    /**
     将json串解析为指定类对象

     @param jsonText json对象字符串
     @param clazz  指定类
     @param <T>    泛型
     @return 解析得到的对象
     @throws BaizeResourceException 解析异常
     */
    public static <T> T parseObject(String jsonText, Class<T> clazz)
        throws BaizeResourceException {
        return JsonInnerHelper.readValue(MapperHolder.getMapper(), jsonText, clazz);
    }

    /**
     将json串解析为指定类对象

     @param jsonText json对象字符串
     @param clazz  指定类
     @param <T>    泛型
     @return 解析得到的对象，解析失败返回null
     */
    public static <T> T parseObjectNoExp(String jsonText, Class<T> clazz) {
        try {
            return JsonInnerHelper.readValue(MapperHolder.getMapper(), jsonText, clazz);
        } catch (BaizeResourceException ignored) {
        }
        // Every parse failure is swallowed and mapped to null.
        return null;
    }

    /**
     将json串解析为指定类数组

     @param jsonText json对象数组字符串
     @param clazz  指定类
     @param <T>    泛型
     @return 解析得到的对象数组
     @throws BaizeResourceException 解析异常
     */
    public static <T> List<T> parseArray(String jsonText, Class<T> clazz)
        throws BaizeResourceException {
        // The collection type carries clazz as element type; with plain List.class, JSON objects
        // would come back as maps instead of clazz instances.
        JavaType javaType =
            MapperHolder.getMapper().getTypeFactory().constructCollectionType(List.class, clazz);
        try {
            return MapperHolder.getMapper().readValue(jsonText, javaType);
        } catch (IOException e) {
            throw new BaizeResourceException("parse json string error", e);
        }
    }

    /**
     将json串解析为指定类数组

     @param jsonText json对象数组字符串
     @param clazz  指定类
     @param <T>    泛型
     @return 解析得到的对象数组 解析失败返回空list
     */
    public static <T> List<T> parseArrayNoExp(String jsonText, Class<T> clazz) {
        JavaType javaType =
            MapperHolder.getMapper().getTypeFactory().constructCollectionType(List.class, clazz);
        try {
            return MapperHolder.getMapper().readValue(jsonText, javaType);
        } catch (IOException ignored) {
        }
        // Collections.emptyList is immutable, while a successful parse gives a mutable list;
        // callers adding to the result must copy it first.
        return Collections.emptyList();
    }

    /**
     将json字符串转换为map类型

     @param jsonText json串
     @return 转换后Map
     @throws BaizeResourceException 转换异常
     */
    public static Map<String, Object> parseMap(String jsonText) throws BaizeResourceException {
        // Raw Map.class: values are whatever the mapper picks by default (maps, lists, strings,
        // numbers, booleans, null), with no type check.
        return JsonInnerHelper.readValue(MapperHolder.getMapper(), jsonText, Map.class);
    }

    /**
     将json字符串转换为map类型

     @param jsonText json串
     @return 转换后Map，失败则返回空Map
     */
    public static Map<String, Object> parseMapNoExp(String jsonText) {
        try {
            return JsonInnerHelper.readValue(MapperHolder.getMapper(), jsonText, Map.class);
        } catch (BaizeResourceException ignored) {
        }
        // Immutable, unlike the map from a successful parse; apart from that, failure looks the
        // same as parsing {}.
        return Collections.emptyMap();
    }


    /**
     将json对象转换为指定类型

     @param jsonNode json对象(map、字符串)
     @param clazz  指定类型
     @param <T>    泛型
     @return 表示指定类型的对象
     */
    public static <T> T convert(Object jsonNode, Class<T> clazz) {
        // Fails fast with NullPointerException on null input instead of letting convertValue
        // return null.
        Objects.requireNonNull(jsonNode);
        return MapperHolder.getMapper().convertValue(jsonNode, clazz);
    }

    /**
     将json对象转换为指定类型

     @param jsonNode json对象(map、字符串)
     @param type  指定类型
     @param <T>   泛型
     @return 表示指定类型的对象
     */
    public static <T> T convert(Object jsonNode, Type type) {
        Objects.requireNonNull(jsonNode);
        // Type allows generic targets such as a parameterized List, which a Class cannot express.
        JavaType javaType = MapperHolder.getMapper().getTypeFactory().constructType(type);
        return MapperHolder.getMapper().convertValue(jsonNode, javaType);
    }
}
