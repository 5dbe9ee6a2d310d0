/*
 * Base type for the JSON tree: it reports which kind of node an instance is, casts to that kind,
 * and supplies conversion methods that by default refuse to convert. Type tests use instanceof on
 * the four node classes. The toX methods return this cast to the type, or null when it does not
 * match. Every asX method here throws unless a subclass overrides it.
 */
package com.huawei.baize.resource.json.node;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * JsonNode
 *
 */
public class JsonNode {

    /**
     * 判断节点是否是JsonObject的实例
     *
     * @return boolean
     */
    public boolean isJsonObject() {
        return (this instanceof JsonObject);
    }

    /**
     * 判断节点是否是JsonArray的实例
     *
     * @return boolean
     */
    public boolean isJsonArray() {
        return (this instanceof JsonArray);
    }

    /**
     * 判断节点是否是JsonNull的实例
     *
     * @return boolean
     */
    public boolean isJsonNull() {
        return (this instanceof JsonNull);
    }

    /**
     * 判断节点是否为JsonPrimitive的实例
     *
     * @return boolean
     */
    public boolean isJsonPrimitive() {
        return (this instanceof JsonPrimitive);
    }

    /**
     * Does not throw on a mismatch; a node of another kind gives null, so callers must null-check.
     * For example, calling it on a JsonArray returns null.
     */
    public JsonObject toJsonObject() {
        if (isJsonObject()) {
            return (JsonObject) this;
        } else {
            return null;
        }
    }

    public JsonArray toJsonArray() {
        if (isJsonArray()) {
            return (JsonArray) this;
        } else {
            return null;
        }
    }

    public JsonNull toJsonNull() {
        if (isJsonNull()) {
            return (JsonNull) this;
        } else {
            return null;
        }
    }

    public JsonPrimitive toJsonPrimitive() {
        if (isJsonPrimitive()) {
            return (JsonPrimitive) this;
        } else {
            return null;
        }
    }

    /**
     * 转换成String类型
     *
     * @return String
     */
    public String asString() {
        // The exception message is the runtime class name, so a failed conversion reports which
        // node kind was asked. For example, calling asString on a JsonObject reports the
        // JsonObject class name.
        throw new UnsupportedOperationException(getClass().getName());
    }

    /**
     * 转成Number类型
     *
     * @return Number
     */
    public Number asNumber() {
        // Like the other asX defaults, this throws UnsupportedOperationException, so a node type
        // that holds a value has to override each conversion it supports.
        throw new UnsupportedOperationException(getClass().getName());
    }

    /**
     * 转换成Long类型
     *
     * @return Long
     */
    public long asLong() {
        throw new UnsupportedOperationException(getClass().getName());
    }

    /**
     * JsonNode转BigInteger
     *
     * @return BigInteger
     */
    public BigInteger asBigInteger() {
        throw new UnsupportedOperationException(getClass().getName());
    }

    /**
     * 将JsonNode转int
     *
     * @return 数据
     */
    public int asInt() {
        throw new UnsupportedOperationException(getClass().getName());
    }

    /**
     * 将JsonNode转short
     *
     * @return 数据
     */
    public int asShort() {
        throw new UnsupportedOperationException(getClass().getName());
    }

    /**
     * JsonNode转BigDecimal
     *
     *  @return BigDecimal
     */
    public BigDecimal asBigDecimal() {
        throw new UnsupportedOperationException(getClass().getName());
    }

    /**
     * 将JsonNode转double
     *
     * @return double
     */
    public double asDouble() {
        throw new UnsupportedOperationException(getClass().getName());
    }

    /**
     * 将JsonNode转float
     *
     * @return float
     */
    public float asFloat() {
        throw new UnsupportedOperationException(getClass().getName());
    }

    /**
     * JsonNode转Character
     *
     * @return Character
     */
    public Character asCharacter() {
        throw new UnsupportedOperationException(getClass().getName());
    }

    /**
     * JsonNode转byte，默认不实现
     *
     * @return byte
     */
    public byte asByte() {
        throw new UnsupportedOperationException(getClass().getName());
    }

    /**
     * JsonNode转boolean
     *
     * @return boolean
     */
    public boolean asBoolean() {
        throw new UnsupportedOperationException(getClass().getName());
    }

    @Override
    public String toString() {
        // The default text is empty; JsonArray and JsonObject override this to produce JSON.
        return "";
    }
}
