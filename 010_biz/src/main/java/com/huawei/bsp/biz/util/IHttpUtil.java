package com.huawei.bsp.biz.util;

/**
 * http client工具接口，预留
 *
 */
public interface IHttpUtil {

}
