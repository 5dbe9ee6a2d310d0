package com.huawei.baize.avauger.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 *
 * Annotation to show some tips for methods, fields, types and more.
 * This annotation just a marker for showing some tips related to services.
 *
 */
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.TYPE})
@Retention(RetentionPolicy.CLASS)
@Documented
public @interface Tip {
    /**
     * Tip value(Custom value).
     * @return the custom value which will be shown on services.
     */
    String value() default "";
}
