package com.huawei.bsp.roa.json;

/**
 * <p>
 * 自定义转换内容的基类
 * </p>
 *
 */
public abstract class CustomTransferBase {
}
