/*
 * Exposes under this package the JSON helpers of the deploy util class with the same simple name.
 * Each static method passes its arguments unchanged to the same-named method there and returns its
 * result, with no checks, conversions or state of its own. The two-argument forms take a key and a
 * JSON string. The four-argument forms take a condition key, a condition value, a key and an
 * already parsed JsonNode array.
 */
package com.huawei.bsp.util;

import java.util.ArrayList;

/**
 * JsonFileUtil.
 */
public class JsonFileUtil {
    /**
     * The delegate is written with its fully qualified name because it shares this class's simple
     * name, and a class cannot import another class with its own simple name.
     */
    public static com.fasterxml.jackson.databind.JsonNode getJsonObject(String key, String jsonString) {
        return com.huawei.bsp.deploy.util.JsonFileUtil.getJsonObject(key, jsonString);
    }
    
    public static String getString(String key, String jsonString) {
        return com.huawei.bsp.deploy.util.JsonFileUtil.getString(key, jsonString);
    }
    
    public static com.fasterxml.jackson.databind.JsonNode getJsonArray(String key, String jsonString) {
        return com.huawei.bsp.deploy.util.JsonFileUtil.getJsonArray(key, jsonString);
    }
    
    public static ArrayList<com.fasterxml.jackson.databind.JsonNode> getJsonObject(String conditionKey,
                                                                                   String conditionValue, String key, com.fasterxml.jackson.databind.JsonNode arrayNode) {
        return com.huawei.bsp.deploy.util.JsonFileUtil.getJsonObject(conditionKey, conditionValue, key, arrayNode);
    }
    
    public static String getString(String conditionKey, String conditionValue, String key,
                                   com.fasterxml.jackson.databind.JsonNode arrayNode) {
        return com.huawei.bsp.deploy.util.JsonFileUtil.getString(conditionKey, conditionValue,key, arrayNode);
    }
    
    public static ArrayList<com.fasterxml.jackson.databind.JsonNode> getJsonArray(String conditionKey,
                                                                                  String conditionValue, String key, com.fasterxml.jackson.databind.JsonNode arrayNode) {
        return com.huawei.bsp.deploy.util.JsonFileUtil.getJsonArray(conditionKey, conditionValue, key, arrayNode);
    }
    
    public static boolean containsKey(String key, String jsonString) {
        return com.huawei.bsp.deploy.util.JsonFileUtil.containsKey(key, jsonString);
    }
    
    public static ArrayList<com.fasterxml.jackson.databind.JsonNode> toList(com.fasterxml.jackson.databind.JsonNode arrayNode) {
        return com.huawei.bsp.deploy.util.JsonFileUtil.toList(arrayNode);
    }

    /**
     * Takes a file path rather than JSON text; reading the file and handling its failures happen
     * in the delegate.
     */
    public static String getJsonString(String filePath) {
        return com.huawei.bsp.deploy.util.JsonFileUtil.getJsonString(filePath);
    }
}
