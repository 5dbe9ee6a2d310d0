/*
 * Holds one whitelist entry for the list-based resolver constructor: a class plus an optional
 * method name. A null method name allows every method of that class.
 */
package com.huawei.baize.security.misc.spel.filter;

/**
 * 简单方法描述
 */
public class SimpleMethodDescriptor {
    public Class<?> getClazz() {
        return clazz;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setClazz(Class<?> clazz) {
        this.clazz = clazz;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    private Class<?> clazz;

    private String methodName;

    public SimpleMethodDescriptor() {
    }

    public SimpleMethodDescriptor(Class<?> clazz, String methodName) {
        this.clazz = clazz;
        this.methodName = methodName;
    }
}
