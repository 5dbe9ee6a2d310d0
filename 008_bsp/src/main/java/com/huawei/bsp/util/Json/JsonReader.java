package com.huawei.bsp.util.Json;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * 把JSON节点读成对象。
 */
public interface JsonReader {
    /**
     * @param node JSON节点
     * @param clazz 目标类型
     * @return 对象，node为null时为null
     */
    <T> T readValue(JsonNode node, Class<T> clazz);

    /**
     * @param parent 父节点
     * @param field 字段名
     * @return parent中field字段对应的对象，字段不存在时为null
     */
    <T> T readValue(JsonNode parent, String field, Class<T> clazz);
}
