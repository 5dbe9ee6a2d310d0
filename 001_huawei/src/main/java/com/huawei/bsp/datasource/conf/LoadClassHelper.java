/*
 * Creates an object from a class name through its no-argument constructor, loading the class with
 * the thread's context class loader when one is set.
 */
package com.huawei.bsp.datasource.conf;

import java.lang.reflect.InvocationTargetException;

/**
 * 按类名创建实例
 */
public final class LoadClassHelper {
    private LoadClassHelper() {
    }

    public static Object newInstance(String className)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // Without a context loader, the loader of this class is used.
        if (loader == null) {
            loader = LoadClassHelper.class.getClassLoader();
        }
        Class<?> clazz = Class.forName(className, true, loader);
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (NoSuchMethodException | InvocationTargetException e) {
            // A missing constructor and a throwing constructor both surface as
            // InstantiationException with the original as cause, so callers handle only three
            // checked types.
            InstantiationException ex = new InstantiationException(className);
            ex.initCause(e);
            throw ex;
        }
    }
}
