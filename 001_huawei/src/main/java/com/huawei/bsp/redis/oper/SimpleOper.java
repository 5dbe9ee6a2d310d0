package com.huawei.bsp.redis.oper;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.redis.serializer.BeanSerializer;

/**
 * SimpleOper
 */
public class SimpleOper<T> extends AbstractOper<T> {

    /**
     * LOGGER
     */
    private static final OssLog LOGGER = OssLogFactory.getLog(SimpleOper.class);

    /**
     * @see AbstractOper#AbstractOper(String, String)
     */
    public SimpleOper(String storeDomain, String redisDb) {
        super(storeDomain, redisDb);
    }

    /**
     * read the value stored under the key and deserialize it to the given type
     */
    public T get(final String key, final Class<T> type) {

        // A null type is rejected up front, because the serializer is selected by type.
        if (type == null) {
            LOGGER.error("invalid param, the type is null.");
            throw new IllegalArgumentException("invalid param, the type is null.");
        }

        // 由storeDomain和key构造真正的store key
        String storeKey = getStoreKey(key);

        // 依据类型调用
        BeanSerializer serializer = getSerializer(type);
        // 获取字符串
        return serializer.fromString(redis.get(storeKey), type);
    }

    /**
     * serialize the value and store it under the key
     */
    public void set(final String key, final T value) {

        // A null value is rejected because the serializer is chosen from value.getClass().
        if (value == null) {
            LOGGER.error("invalid param, the value is null.");
            throw new IllegalArgumentException("invalid param, the value is null.");
        }

        String storeKey = getStoreKey(key);

        // 依据类型调用
        BeanSerializer serializer = getSerializer(value.getClass());
        // 写入字符串
        redis.set(storeKey, serializer.stringLize(value));
    }
}
