package com.huawei.bsp.roa.json;

import com.huawei.bsp.remoteservice.exception.ServiceException;

/**
 * <p>
 * JSON和对象转换类的扩展接口
 * </p>
 *
 */
public interface JsonConvertExt extends JsonConvert {

    /**
     * <p>
     * 通过类的名称添加针对特定clz的处理实现
     * </p>
     * 
     * @param clzName
     *            要自定义转换的类名称
     * @param handler
     *            转换的处理方法实现
     * @throws ServiceException
     *             业务异常
     */
    void addTransferHandler(String clzName, CustomTransferHandler handler)
            throws ServiceException;
}
