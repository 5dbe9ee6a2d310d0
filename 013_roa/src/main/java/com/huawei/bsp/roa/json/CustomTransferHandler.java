package com.huawei.bsp.roa.json;

import com.huawei.bsp.remoteservice.exception.ServiceException;

import java.lang.reflect.Type;

/**
 * <p>
 * 自定义转换操作器
 * </p>
 *
 */
public interface CustomTransferHandler {

    /**
     * <p>
     * 将对象转换成string
     * </p>
     * 
     * @param object
     *            需要转换的对象
     * @return string
     * @throws ServiceException
     *             业务异常
     */
    String encode(Object object) throws ServiceException;

    /**
     * <p>
     * 将string转换成对象
     * </p>
     * 
     * @param content
     *            待转换的内容
     * @param target
     *            转换到的对象类型
     * @param genericType
     *            目标类的泛型接口
     * 
     * @return object
     * @throws ServiceException
     *             业务异常
     */
    Object decode(String content, Class<?> target, Type genericType)
            throws ServiceException;
}
