/*
 * Helpers that parse JSON text with the shared JsonUtil.SIMPLE_OBJECT_MAPPER and pull out fields,
 * filter arrays of objects by one field's value, and read a JSON file into a string. Parse
 * failures are logged and turned into null or false rather than thrown. The array filters return
 * null when an argument is null or the node is not an array, so callers must handle null results.
 */
package com.huawei.bsp.deploy.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.util.JsonUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

public class JsonFileUtil {
    private static final OssLog LOG = OssLogFactory.getLogger(JsonFileUtil.class);

    /**
     * Looks up a top-level field only; returns null when the key is absent or the text cannot be
     * parsed.
     */
    public static JsonNode getJsonObject(String key, String jsonString) {
        try {
            JsonNode jsonNode =  JsonUtil.SIMPLE_OBJECT_MAPPER.readTree(jsonString);
            if(jsonNode!=null)
                return jsonNode.get(key);
            else return null;
        } catch (IOException e) {
            LOG.error("Read tree fail");
            return null;
        }

    }

    public static String getString(String key, String jsonString) {
        try {
            JsonNode node =  JsonUtil.SIMPLE_OBJECT_MAPPER.readTree(jsonString);
            if(node==null)
                return null;
            JsonNode nodeWithKey = node.get(key);
            if(nodeWithKey == null)
                return null;
            String result = null;
            // Scalars come back as plain text and containers as JSON: {"a":5} gives "5", and
            // {"a":[1,2]} gives "[1,2]".
            if(nodeWithKey.isValueNode()) {
                result = nodeWithKey.asText();
            } else {
                result = nodeWithKey.toString();
            }
            return result;
        } catch (IOException e) {
            LOG.error("Read tree fail");
            return null;
        }
    }

    public static JsonNode getJsonArray(String key, String jsonString) {
        // Same lookup as getJsonObject; the result is returned whether or not it is an array.
        return getJsonObject(key,jsonString);
    }


    
    /**
     * Collects the key field of each element whose conditionKey field, read as text, equals
     * conditionValue. With [{"n":"x","p":1},{"n":"y","p":2},{"n":"x","p":3}] and arguments n, x
     * and p, the result is [1,3]; no match gives an empty list.
     */
    public static ArrayList<JsonNode> getJsonObject(String conditionKey,String conditionValue,String key,JsonNode arrayNode) {
        ArrayList<JsonNode> arrayList = new ArrayList<JsonNode>();
        boolean isCondition = conditionKey == null || conditionValue == null || key == null;
        boolean isArrayNode = arrayNode == null || !arrayNode.isArray();
        if(isCondition || isArrayNode) {
            return null;
        }

        Iterator<JsonNode> elements = arrayNode.elements();
        while (elements.hasNext()) {
            JsonNode arrayElement = elements.next();
            if(arrayElement.get(conditionKey).asText().equals(conditionValue)) {
                arrayList.add(arrayElement.get(key));
            }
        }
        return arrayList;
    }

    /**
     * Scans the whole array and keeps overwriting the result, so the last matching element wins:
     * the example above returns "3", and no match returns null.
     */
    public static String getString(String conditionKey,String conditionValue,String key,JsonNode arrayNode) {
        String result = null;
        boolean isCondition = conditionKey == null || conditionValue == null || key == null;
        boolean isArrayNode = arrayNode == null || !arrayNode.isArray();
        if(isCondition || isArrayNode) {
            return null;
        }

        Iterator<JsonNode> arrayElements = arrayNode.elements();
        while (arrayElements.hasNext()) {
            JsonNode arrayElement = arrayElements.next();
            if(arrayElement.get(conditionKey).asText().equals(conditionValue)) {
                result = arrayElement.get(key).asText();
            }
        }
        return result;
    }

    /**
     * Performs the same filtering as the four-argument getJsonObject.
     */
    public static ArrayList<JsonNode> getJsonArray(String conditionKey,String conditionValue,String key,JsonNode arrayNode) {
        ArrayList<JsonNode> arrayList = new ArrayList<JsonNode>();
        boolean isCondition = conditionKey == null || conditionValue == null || key == null;
        boolean isArrayNode = arrayNode == null || !arrayNode.isArray();
        if(isCondition || isArrayNode) {
            return null;
        }

        Iterator<JsonNode> arrayElements = arrayNode.elements();
        while (arrayElements.hasNext()) {
            JsonNode arrayElement = arrayElements.next();
            if(arrayElement.get(conditionKey).asText().equals(conditionValue)) {
                arrayList.add(arrayElement.get(key));
            }
        }
        return arrayList;
    }

    /**
     * Checks only the top level of the parsed document, not nested objects.
     */
    public static boolean containsKey(String key,String jsonString) {
        try {
            JsonNode node = JsonUtil.SIMPLE_OBJECT_MAPPER.readTree(jsonString);
            if(node==null) {
                return false;
            } else {
                return node.has(key);
            }
        } catch (IOException e) {
            LOG.error("Read tree fail");
            return false;
        }
    }

    /**
     * Copies elements in order; for an object node the field values are taken, and a value node
     * gives an empty list.
     */
    public static ArrayList<JsonNode> toList(JsonNode arrayNode) {
        ArrayList<JsonNode> arrayList = new ArrayList<JsonNode>();
        Iterator<JsonNode> arrayElements = arrayNode.elements();
        while (arrayElements.hasNext()) {
            JsonNode arrayElement = arrayElements.next();
            arrayList.add(arrayElement);
        }
        return arrayList;
    }

    public static String getJsonString(String filePath) {
        String content;
        File file = new File(filePath);
        // The log message uses only the file name, not the full path.
        if(!file.exists() || !file.isFile() || !file.canRead()){
            LOG.error(file.getName() + " is not exists or can not read. Please check file name and its permission.");
            return null;
        }
        try(FileInputStream fileInputStream = new FileInputStream(file);
                InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, "UTF-8");
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader); ) {
            StringBuilder sb = new StringBuilder();
            // Reads in 8192-character chunks decoded as UTF-8, appending only the count actually
            // read, so a short final read adds no stale characters.
            char[] buffer = new char[8192];
            int length;
            while ((length = bufferedReader.read(buffer)) != -1) {
                sb.append(buffer, 0, length);
            }
            content = sb.toString();
        } catch (IOException e) {
            LOG.error("Get json exception");
            return null;
        }
        return content;
    }
}
