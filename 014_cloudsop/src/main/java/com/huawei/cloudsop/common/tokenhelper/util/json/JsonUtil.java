/*
 * Holds one shared Jackson ObjectMapper, configured once when the class loads, and uses it to
 * convert JSON to objects and back, plus to look up nested values in maps already parsed from
 * JSON. When reading, the mapper tolerates unknown properties, and when writing it omits null
 * fields. getMapper hands out the same instance, so any change made through it affects every
 * caller.
 */
package com.huawei.cloudsop.common.tokenhelper.util.json;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 基于jackson的json util实现
 * <p/>
 */
//CHECKSTYLE:OFF
public final class JsonUtil {
    private static final ObjectMapper JACK_SON_MAPPER = new ObjectMapper();

    static {
        //反序列化的时候反序列化成对象,未匹配上的可以忽略，不报异常
        JACK_SON_MAPPER.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        //属性为NULL 不序列化
        JACK_SON_MAPPER.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    private JsonUtil() {
    }

    /**
     * 把json entity 反序列化（用于普通单一对象的反序列化）.
     *
     * @param type    entity类型
     * @param jsonstr json字符串
     * @param <T>     entity类型
     * @return 反序列化对象
     * @throws IOException 异常
     */
    public static <T> T unMarshal(String jsonstr, Class<T> type)
            throws IOException {
        // Fields in the JSON that the target type lacks are ignored because of the static setting
        // above.
        return JACK_SON_MAPPER.readValue(jsonstr, type);
    }

    /**
     * 按TypeReference反序列化.
     *
     * @param <T>     entity类型
     * @param jsonstr json字符串
     * @param type    类型引用
     * @return 反序列化对象
     * @throws IOException 异常
     */
    public static <T> T unMarshal(String jsonstr, TypeReference<T> type)
            throws IOException {
        return JACK_SON_MAPPER.readValue(jsonstr, type);
    }


    /**
     * 序列化为json字符串.
     *
     * @param srcObj 参数
     * @return json string
     * @throws IOException exception
     */
    public static String marshal(Object srcObj) throws IOException {
        // fastjson values already produce their own JSON text, so they skip Jackson entirely.
        if (srcObj instanceof JSON) {
            // fastjson对象直接使用其自身的toString
            return srcObj.toString();
        } else {
            return JACK_SON_MAPPER.writeValueAsString(srcObj);
        }
    }

    public static ObjectMapper getMapper() {
        return JACK_SON_MAPPER;
    }

    /**
     * 使用XPATH的Json对象取值.
     *
     * @deprecated
     */
    @Deprecated
    @SuppressWarnings("unchecked")
    public static Object getObjectByPath(Map<String, Object> jsonMapObj, String xPath) {
        if (MapUtils.isEmpty(jsonMapObj) || StringUtils.isEmpty(xPath)) {
            return null;
        }

        // A leading slash gives an empty first segment, so "/a/b" looks up the key "" before "a".
        return getObjectByPath(jsonMapObj, xPath.split("/"));
    }

    /**
     * 按路径逐级取值，任一级不存在时返回null.
     */
    @SuppressWarnings("unchecked")
    public static Object getObjectByPath(Map<String, Object> jsonMapObj, String[] accessPaths) {
        if (MapUtils.isEmpty(jsonMapObj)) {
            return null;
        }

        Object parent = jsonMapObj;
        for (String nodePath : accessPaths) {
            // Any step that lands on a non-map value ends the walk; with {a:{b:1}}, the path [a,b]
            // gives 1 while [a,b,c] gives null.
            parent = ((parent instanceof Map) ? ((Map) parent).get(nodePath) : null);

            if (parent == null) {
                return null;
            }
        }

        // An empty path array returns the input map itself.
        return parent;
    }
}
//CHECKSTYLE:ON
