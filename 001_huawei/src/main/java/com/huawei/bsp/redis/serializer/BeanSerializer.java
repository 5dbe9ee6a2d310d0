/*
 * Converts between objects and JSON text with one shared Jackson mapper, turning Jackson failures
 * into unchecked RedisAccessException.
 */
package com.huawei.bsp.redis.serializer;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.bsp.redis.RedisAccessException;

/**
 * BeanSerializer <br/>
 *
 * 对象与JSON字符串互转 <br/>
 */
public class BeanSerializer {
    /**
     * Unknown JSON fields are skipped, so JSON carrying fields that the target class lacks still
     * reads.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * JSON字符串转为对象，字符串为null时返回null
     */
    public <T> T fromString(String value, Class<T> type) {
        if (value == null) {
            return null;
        }
        try {
            // Malformed JSON, or a value that does not fit type, fails here; the message names
            // only the simple class name.
            return MAPPER.readValue(value, type);
        } catch (JsonProcessingException e) {
            throw new RedisAccessException("can not read value as " + type.getSimpleName(), e);
        }
    }

    /**
     * 对象转为JSON字符串
     */
    public String stringLize(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new RedisAccessException("can not write value of " + value.getClass().getSimpleName(), e);
        }
    }
}
