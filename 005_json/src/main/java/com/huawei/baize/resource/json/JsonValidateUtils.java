/*
 * Tests whether a string parses as JSON with the shared mapper, either as any value or
 * specifically as an object or an array. Each check returns false on empty input or on any parse
 * error instead of throwing.
 */
package com.huawei.baize.resource.json;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

/**
 说明: json串合法性判断工具类
 */
public final class JsonValidateUtils {

    private JsonValidateUtils() {
    }

    /**
     判断给定字符串是否是合法的json字符串

     @param jsonText 一段字符串
     @return 是否合法
     */
    public static boolean isJsonString(String jsonText) {
        if (StringUtils.isEmpty(jsonText)) {
            return false;
        }
        try {
            // FAIL_ON_TRAILING_TOKENS makes text such as {} followed by more tokens fail, so only
            // a single complete JSON value counts.
            MapperHolder.getMapper().reader(DeserializationFeature.FAIL_ON_TRAILING_TOKENS).readTree(jsonText);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     判断给定字符串是否是合法的json对象字符串

     @param jsonText 一段字符串
     @return 是否合法
     */
    public static boolean isJsonObject(String jsonText) {
        if (StringUtils.isEmpty(jsonText)) {
            return false;
        }
        try {
            JsonNode node = MapperHolder.getMapper().reader(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
                .readTree(jsonText);
            // Parses with the same strict reader as isJsonString, then requires the root to be an
            // object, so a valid array or scalar gives false.
            return node.isObject();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     判断给定字符串是否是合法的json数组字符串

     @param jsonText 一段字符串
     @return 是否合法
     */
    public static boolean isJsonArray(String jsonText) {
        if (StringUtils.isEmpty(jsonText)) {
            return false;
        }
        try {
            JsonNode node = MapperHolder.getMapper().reader(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
                .readTree(jsonText);
            // Same as above, except the root must be an array.
            return node.isArray();
        } catch (IOException e) {
            return false;
        }
    }
}
