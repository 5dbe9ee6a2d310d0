/*
 * Runtime-retained annotation listing response MIME types. Under @Inherited, only the class-level
 * use passes down to subclasses; method annotations do not.
 */
package com.huawei.bsp.roa.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * ROA中标记RESTful服务能返回的HTTP响应MIME格式的注解类
 *
 */
@Inherited
@java.lang.annotation.Target(
{ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Produces {

    String[] value();

}
