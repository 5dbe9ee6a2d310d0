/*
 * A source-only marker for types only, holding free-text feature and category strings that the
 * compiler drops.
 */
package com.huawei.baize.base.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @description: 函数类型
 */
@Target(value = {ElementType.TYPE})
@Retention(RetentionPolicy.SOURCE)
public @interface Type {
    String feature() default "";

    String category() default "";
}
