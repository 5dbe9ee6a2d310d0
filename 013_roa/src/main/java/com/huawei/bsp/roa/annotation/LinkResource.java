package com.huawei.bsp.roa.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * <p>
 * 标记定义的ROA资源请求(Get)之后需要添加上的Link信息
 * </p>
 *
 */
@java.lang.annotation.Target(
{ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface LinkResource {

    /**
     * <p>
     * 表示该Link指向的资源的ROA类
     * </p>
     * 
     * @return Link指向的资源的ROA类
     */
    Class<?> value();

    /**
     * <p>
     * 表示该Link指向的资源的rel
     * </p>
     * 
     * @return 该Link指向的资源的rel
     */
    String rel();

    /**
     * <p>
     * 若调用者指定该项，则表示指定Link的Path参数，支持提取当前请求参数或者返回结果的属性值作为Path参数，通过 " # " 分隔提取参数属性的方式，
     * 如 ${0#name} 表示提取第一个参数的name属性，或者 ${prop} 表示提取返回结果的prop属性
     * </p>
     * 
     * @return 该Link的Path参数
     */
    String[] pathParameters() default {};

    /**
     * <p>
     * 若调用者指定该项，表示仅当返回结果（可为null）满足该约束条件时，才添加该Link 例如：
     * "${prop#size}>10&&${prop#empty}!=null"
     * 表示仅当返回结果存在一个名为prop的属性，且prop的size属性大于10、prop的empty属性不为null时，才添加该Link。
     * </p>
     * 
     * @return 若调用者指定该项，表示仅当返回结果（可为null）满足该约束条件时，才添加该Link
     */
    String constraint() default "";
}
