/*
 * Creates one Jackson ObjectMapper at class load and gives every caller that same instance.
 */
package com.huawei.bsp.roa.json.util;

import com.fasterxml.jackson.databind.ObjectMapper;

public class ObjectMapperUtil {
    private static ObjectMapper mapper = new ObjectMapper();

    public static ObjectMapper getMapper() {
        return mapper;
    }
}
