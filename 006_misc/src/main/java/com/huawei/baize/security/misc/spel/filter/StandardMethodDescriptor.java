/*
 * Describes one attempted method call: the target's runtime class, the called name and the
 * argument types. The resolver builds one for each resolution and hands it to the accept
 * predicate.
 */
package com.huawei.baize.security.misc.spel.filter;

import java.util.List;

import org.springframework.core.convert.TypeDescriptor;

/**
 * 标准方法描述
 */
public class StandardMethodDescriptor {

    private Class<?> clazz;

    private String methodName;

    /**
     * Kept in call order. The setter stores the given list itself, not a copy.
     */
    private List<TypeDescriptor> argumentTypes;

    public Class<?> getClazz() {
        return clazz;
    }

    public String getMethodName() {
        return methodName;
    }

    public List<TypeDescriptor> getArgumentTypes() {
        return argumentTypes;
    }

    public void setClazz(Class<?> clazz) {
        this.clazz = clazz;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public void setArgumentTypes(List<TypeDescriptor> argumentTypes) {
        this.argumentTypes = argumentTypes;
    }
}
