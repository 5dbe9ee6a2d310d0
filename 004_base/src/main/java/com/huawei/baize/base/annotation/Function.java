/*
 * Declares a source-only marker for methods and types that records a free-text value, author and
 * maintainer; the compiler discards it.
 */
package com.huawei.baize.base.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @description: 功能
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.SOURCE)
public @interface Function {
    String value() default "";

    String author() default "";

    String maintainer() default "";
}
