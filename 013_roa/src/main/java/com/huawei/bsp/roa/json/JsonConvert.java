package com.huawei.bsp.roa.json;

import com.huawei.bsp.remoteservice.exception.ServiceException;

import java.lang.reflect.Type;

/**
 * <p>
 * JSON和对象转换类的接口
 * </p>
 *
 */
public interface JsonConvert {

    /**
     * <p>
     * 将对象转换成JSON字符串
     * </p>
     * 
     * @param obj
     *            对象实例
     * @return JSON字符串
     * @throws ServiceException
     *             业务异常
     */
    String convertAsString(Object obj) throws ServiceException;

    /**
     * <p>
     * 将JSON字符串转换成对象
     * </p>
     * 
     * @param json
     *            JSON字符串
     * @param clz
     *            待转换对象的类型
     * 
     * @return 对象实例
     * @throws ServiceException
     *             业务异常
     */
    Object convertAsObject(String json, Class<?> clz) throws ServiceException;

    /**
     * <p>
     * 将JSON字符串转换成对象
     * </p>
     * 
     * @param json
     *            JSON字符串
     * @param clz
     *            待转换对象的类型
     * @param genericType
     *            类的泛型接口
     * 
     * @return 对象实例
     * @throws ServiceException
     *             业务异常
     */
    Object convertAsObject(String json, Class<?> clz, Type genericType)
            throws ServiceException;

    /**
     * <p>
     * 添加针对特定clz的处理实现
     * </p>
     * 
     * @param clz
     *            要自定义转换的类句柄
     * @param handler
     *            转换的处理方法实现
     */
    void addTransferHandler(Class<?> clz, CustomTransferHandler handler);
}
