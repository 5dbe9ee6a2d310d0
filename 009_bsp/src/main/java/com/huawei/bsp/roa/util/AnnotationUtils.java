/*
 * Static pass-through methods forwarding each annotation lookup, with the same arguments and
 * result, to the like-named utility class in another package; the fully qualified calls are needed
 * because both classes share one simple name.
 */
package com.huawei.bsp.roa.util;

import java.lang.annotation.Annotation;
import java.util.Collection;

/**
 * 注解类工具，对com.huawei.bsp.util.AnnotationUtils
 * 中的方法进行重新封装。
 */
public final class AnnotationUtils
{
    /**
     * Overloads the Class variant below: an argument typed as Class binds to that more specific
     * overload instead.
     */
    public static <A extends Annotation> A findAnnotation(Object obj, Class<A> annotationType)
    {
        return com.huawei.bsp.util.AnnotationUtils.findAnnotation(obj, annotationType);
    }

    public static <A extends Annotation> A findAnnotation(Class<?> searchClz, Class<A> annotationType)
    {
        return com.huawei.bsp.util.AnnotationUtils.findAnnotation(searchClz, annotationType);
    }

    public static <A extends Annotation> Collection<A> findAnnotations(Class<?> objClz, Class<A> annotationType)
    {
        return com.huawei.bsp.util.AnnotationUtils.findAnnotations(objClz, annotationType);
    }

    public static <T> T getAnnotation(Annotation[] annotations, Class<T> type)
    {
        return com.huawei.bsp.util.AnnotationUtils.getAnnotation(annotations, type);
    }
}
