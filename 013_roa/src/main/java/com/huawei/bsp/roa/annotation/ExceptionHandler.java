/*
 * Runtime-retained, documented annotation that the ROA framework uses to mark a type or method as
 * an exception handler.
 */
package com.huawei.bsp.roa.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * ROA框架使用本注解标记异常处理器的注解类
 *
 */
@java.lang.annotation.Target(
{ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ExceptionHandler {

    // Required string with no default, so every use must supply it.
    String value();

}
