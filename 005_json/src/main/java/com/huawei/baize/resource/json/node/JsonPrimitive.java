/*
 * Holds one JSON number, string or boolean and converts it on demand to the type a caller asks
 * for. Every numeric accessor goes through asNumber, which returns a stored Number as is, parses a
 * stored String as a BigDecimal, and throws UnsupportedOperationException for a Boolean. The
 * narrower getters then apply the standard Number conversions, which truncate or wrap instead of
 * failing. toString renders the value as JSON text through JsonParseUtils.
 */
package com.huawei.baize.resource.json.node;

import com.huawei.baize.resource.exception.BaizeResourceException;
import com.huawei.baize.resource.json.JsonParseUtils;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Json基本类型节点: 数字, 字符串, 布尔
 *
 */
public final class JsonPrimitive extends JsonNode {
    private static final Logger log = LoggerFactory.getLogger(JsonPrimitive.class);

    private final Object value;

    public JsonPrimitive(Number value) {
        this.value = value;
    }

    public JsonPrimitive(String value) {
        this.value = value;
    }

    public JsonPrimitive(Boolean value) {
        this.value = value;
    }

    @Override
    public String asString() {
        return String.valueOf(value);
    }

    @Override
    public Number asNumber() {
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof String) {
            // A numeric string such as "12.50" becomes BigDecimal 12.50; a non-numeric string
            // makes the BigDecimal constructor throw NumberFormatException.
            return new BigDecimal((String) value);
        }
        throw new UnsupportedOperationException("not a number: " + value);
    }

    @Override
    public long asLong() {
        return asNumber().longValue();
    }

    @Override
    public BigInteger asBigInteger() {
        Number number = asNumber();
        if (number instanceof BigInteger) {
            return (BigInteger) number;
        }
        // Any other number goes through asBigDecimal, so the fraction is dropped: 3.9 gives 3.
        return asBigDecimal().toBigInteger();
    }

    @Override
    public int asInt() {
        return asNumber().intValue();
    }

    @Override
    public int asShort() {
        // The value is narrowed to short and widened back to int, so 70000 comes out as 4464.
        return asNumber().shortValue();
    }

    @Override
    public BigDecimal asBigDecimal() {
        Number number = asNumber();
        if (number instanceof BigDecimal) {
            return (BigDecimal) number;
        }
        if (number instanceof BigInteger) {
            return new BigDecimal((BigInteger) number);
        }
        // Going through toString keeps the digits the number prints, so Double 0.1 becomes 0.1
        // instead of its exact binary expansion.
        return new BigDecimal(number.toString());
    }

    @Override
    public double asDouble() {
        return asNumber().doubleValue();
    }

    @Override
    public float asFloat() {
        return asNumber().floatValue();
    }

    @Override
    public Character asCharacter() {
        String str = asString();
        // An empty string gives null; otherwise only the first character is kept, so "yes" yields
        // 'y'.
        return str.isEmpty() ? null : str.charAt(0);
    }

    @Override
    public byte asByte() {
        return asNumber().byteValue();
    }

    @Override
    public boolean asBoolean() {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Strings are matched against "true" ignoring case, so "TRUE" gives true while "1" or
        // "yes" give false.
        return Boolean.parseBoolean(asString());
    }

    @Override
    public String toString() {
        try {
            return JsonParseUtils.toJsonString(value);
        } catch (BaizeResourceException e) {
            // A serialisation failure is logged and replaced by an empty string instead of
            // propagating out of toString.
            log.info("parse json string error", e);
            return "";
        }
    }
}
