/*
 * Holds one ObjectMapper, created when the class loads, that every JSON utility here shares
 * through getMapper.
 */
package com.huawei.baize.resource.json;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 默认JsonMapper实例
 */
final class MapperHolder {

    private MapperHolder() {
    }

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     获取当前Json处理的Mapper
     @return Mapper对象
     */
    static ObjectMapper getMapper() {
        return MAPPER;
    }
}
