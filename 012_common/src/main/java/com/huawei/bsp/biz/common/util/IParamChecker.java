package com.huawei.bsp.biz.common.util;

/**
 * parameter check util method collection.
 */
public interface IParamChecker {

}
