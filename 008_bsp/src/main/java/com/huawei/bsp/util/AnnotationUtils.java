package com.huawei.bsp.util;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 提供查找注解的方法
 *
 */
public final class AnnotationUtils {
    /**
     * 在给定的对象中找到类型为 annotationType 的注解
     * 
     * @param object 找到注解的对象
     * @param annotationType 要查找的注解类型
     * @param <A> annotation 泛型
     * @return 在对象中找到的第一个类型为 annotationType 的注解，
     * 它可以在 object.class、其父类或其实现的接口上声明。
     */
    public static <A extends Annotation> A findAnnotation(Object object, Class<A> annotationType) {
        if (object == null) {
            return null;
        }
        return findAnnotation(object.getClass(), annotationType);
    }
    
    /**
     * 在给定的对象中找到类型为 annotationType 的注解
     * 
     * @param objClz 要找到注解的对象类类型
     * @param annotationType 要查找的注解类型
     * @param <A> annotation 泛型
     * @return 在 clz 中找到的第一个类型为 annotationType 的注解，
     * 它可以在 clz、其父类或其实现的接口上声明。
     */
    public static <A extends Annotation> A findAnnotation(Class<?> objClz, Class<A> annotationType) {
        // This ends the recursion: Object, interfaces and primitive types have a null superclass.
        if (objClz == null) {
            return null;
        }
        // Class.getAnnotation also returns an annotation that is marked @Inherited and declared on
        // a superclass, so such an annotation is found at this step before the superclass is
        // visited.
        A ann = objClz.getAnnotation(annotationType);
        if (ann != null) {
            return ann;
        }
        // The search order is this class, then its whole superclass chain, then this class's
        // interfaces. The first match wins, so a superclass annotation takes precedence over one
        // on a directly implemented interface.
        ann = findAnnotation(objClz.getSuperclass(), annotationType);
        if (ann != null) {
            return ann;
        }
        // Interfaces are searched in declaration order. Their superinterfaces are reached through
        // getInterfaces in the recursive call.
        for (Class<?> iFace : objClz.getInterfaces()) {
            ann = findAnnotation(iFace, annotationType);
            if (ann != null) { return ann; }
        }
        return null;
    }
    
    /**
     * 在给定的对象中找到类型为annotationType的所有注解
     * 
     * @param objClz 要找到注解的对象类类型
     * @param annotationType 要查找的注解类型
     * @param <A> annotation 泛型
     * @return 在 objClz 中找到的所有类型为annotationType的注释，
     * 这些注释可以在 objClz、其父类或它们实现的任何接口中声明
     */
    public static <A extends Annotation> Collection<A> findAnnotations(Class<?> objClz, Class<A> annotationType) {
        // Returns an empty list, never null, when nothing matches or objClz is null.
        List<A> result = new ArrayList<A>();
        allAnnotation(objClz, annotationType, result);
        return result;
    }
    
    private static <T extends Annotation> void allAnnotation(Class<?> objClz, Class<T> annotationType,
            Collection<T> result) {
        if (objClz == null) { return; }
        T annotation = objClz.getAnnotation(annotationType);
        if (annotation != null) {
            result.add(annotation);
        }
        // Results are ordered as this class, then its superclasses, then its interfaces. An
        // annotation reached by two paths is added once per path.
        allAnnotation(objClz.getSuperclass(), annotationType, result);
        for (Class<?> interfaceOfClazz : objClz.getInterfaces()) {
            allAnnotation(interfaceOfClazz, annotationType, result);
        }
    }
    
    /**
     * 在给定的注解数组 annotations 中找到类型为 type 的注解
     * 
     * @param annotations 要搜索的注解
     * @param type 要搜索的注解的类类型
     * @param <T> type的泛型
     * @return 给定数组中类型为 type 的注释，如果数组中不存在此类注释，则返回 null
     */
    public static <T> T getAnnotation(Annotation[] annotations, Class<T> type) {
        if (annotations == null) {
            return null;
        }
        for (Annotation ant : annotations) {
            // annotationType() yields the annotation interface itself, not the runtime proxy
            // class, so an exact == comparison matches.
            if (ant.annotationType() == type) {
                return type.cast(ant);
            }
        }
        return null;
    }
}
