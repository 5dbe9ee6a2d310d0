/*
 * Splits one array field of a JSON object into several JSON strings, each a copy of the whole
 * object whose array holds at most num elements. Both public methods go through split, which
 * reuses the parsed root for every chunk, serializes it straight away, and can tag each copy with
 * sign fields.
 */
package com.huawei.baize.resource.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.huawei.baize.resource.exception.BaizeResourceException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 对Json对象中的数组数据进行切分
 */
public final class JsonSplitUtils {

    private JsonSplitUtils() {
    }

    /**
     对数组数据进行切分，切分结果中不带区分符号等数据

     @param sourceJsonText 源json串数据
     @param field    数组字段名
     @param num      切分的单个子json中的数组长度
     @return 切分后的json字符串列表
     @throws BaizeResourceException json数据解析异常
     */
    public static List<String> splitAndNoSign(String sourceJsonText, String field, int num)
        throws BaizeResourceException {
        return split(sourceJsonText, field, num, false);
    }

    /**
     对数组数据进行切分，切分后的数据增加sign_id/seq/num字段

     @param sourceJsonText json信息字符串
     @param field    数组字段名
     @param num      切分的单个子json中的数组长度
     @return 切分后的json字符串列表
     @throws BaizeResourceException json数据解析异常
     */
    public static List<String> splitAndSign(String sourceJsonText, String field, int num)
        throws BaizeResourceException {
        return split(sourceJsonText, field, num, true);
    }

    /**
     * Example: a field with 5 elements and num 2 gives i = 0, 2, 4 and chunks of 2, 2 and 1
     * elements. An empty array gives an empty list.
     */
    private static List<String> split(String sourceJsonText, String field, int num, boolean sign)
        throws BaizeResourceException {
        try {
            ObjectNode rootNode =
                (ObjectNode) MapperHolder.getMapper().readTree(sourceJsonText);
            JsonNode subNode = rootNode.get(field);
            if (!subNode.isArray()) {
                throw new BaizeResourceException("field of " + field + " is not array type");
            }
            ArrayNode arrayNode = (ArrayNode) subNode;
            List<String> resultList = new ArrayList<>();
            int length = arrayNode.size();
            String uuidStr;
            ArrayNode tempArrayNode;
            for (int i = 0; i < length; i = i + num) {
                // A fresh UUID is drawn for each chunk, so sign_id differs between chunks.
                uuidStr = (UUID.randomUUID()).toString();
                tempArrayNode = MapperHolder.getMapper().getNodeFactory().arrayNode();
                for (int j = i; j < i + num && j < length; j++) {
                    tempArrayNode.add(arrayNode.get(j));
                }
                // The same rootNode is changed on every pass, and the string written below records
                // this pass's state before the next pass replaces the field again. Other top-level
                // fields carry over unchanged.
                rootNode.set(field, tempArrayNode);
                if (sign) {
                    // sign_num is the full array length and sign_seq is this chunk's start index,
                    // not a chunk count. put overwrites the previous pass's values.
                    rootNode.put("sign_num", length);
                    rootNode.put("sign_seq", i);
                    rootNode.put("sign_id", uuidStr);
                }
                resultList.add(MapperHolder.getMapper().writeValueAsString(rootNode));
            }
            return resultList;
        } catch (JsonProcessingException e) {
            throw new BaizeResourceException("parse json failed", e);
        }
    }
}
