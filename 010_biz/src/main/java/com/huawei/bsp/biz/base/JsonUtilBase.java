package com.huawei.bsp.biz.base;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * 提供对Json进行序列化/反序列化的类
 *
 * <p>本类内部封装了一个{@link com.fasterxml.jackson.databind.ObjectMapper}对象</p>
 */
public class JsonUtilBase {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    static {
        // Unknown JSON fields are ignored instead of failing, so payloads with extra fields still
        // map onto the target type.
        MAPPER.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    }

    /**
     * 不用提供具体实现，本类只提供工具方法
     */
    protected JsonUtilBase() { }

    /**
     * JSON字符串反序列化
     *
     * @param jsonstr JSON字符串
     * @param tClass 需要反序列化为的类型
     * @param <T> 返回对象类型
     * @throws IOException 反序列化失败时抛出
     * @return 返回一个T类型的对象
     */
    public static <T> T unMarshal(String jsonstr, Class<T> tClass) throws IOException {

        return MAPPER.readValue(jsonstr, tClass);
    }

    /**
     * JSON反序列化
     *
     * @param jsonstr JSON字符串
     * @param type 需要反序列化为的类型TypeReference
     * @param <T> 返回对象类型
     * @throws IOException 反序列化失败时抛出
     * @return 返回一个T类型的对象
     */
    public static <T> T unMarshal(String jsonstr, TypeReference<T> type)
        throws IOException {
        return MAPPER.readValue(jsonstr, type);
    }

    /**
     * JSON序列化
     *
     * @param srcObject 可过滤对象
     * @throws IOException 序列化失败时抛出
     * @return 返回JSON字符串
     */
    public static String marshal(Object srcObject) throws IOException {
        // fastjson objects are written with their own toString, so Jackson and its settings do not
        // apply to them.
        if(srcObject instanceof com.alibaba.fastjson.JSON){
            return srcObject.toString();
        }
        return MAPPER.writeValueAsString(srcObject);
    }

    /**
     * 获取用来处理json的对象
     *
     * @return ObjectMapper
     */
    public static ObjectMapper getMapper() {
        // The shared mapper itself is returned; changing its configuration affects every caller of
        // this class.
        return MAPPER;
    }
}
