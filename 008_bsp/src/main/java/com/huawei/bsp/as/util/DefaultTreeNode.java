/*
 * Wraps one data object that is set at construction and only read through getData.
 */
package com.huawei.bsp.as.util;

/**
 * 包含一个数据对象的树节点
 *
 * @param <T> 数据类型
 */
public class DefaultTreeNode<T> {
    private final T data;

    public DefaultTreeNode(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }
}
