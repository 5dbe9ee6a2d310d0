/*
 * Represents the JSON null value as one shared node, since the constructor is private, whose text
 * form is the literal null.
 */
package com.huawei.baize.resource.json.node;

/**
 * Json null节点(单例)
 *
 */
public final class JsonNull extends JsonNode {
    /**
     * 单例
     */
    public static final JsonNull INSTANCE = new JsonNull();

    private JsonNull() {
    }

    @Override
    public String toString() {
        return "null";
    }
}
