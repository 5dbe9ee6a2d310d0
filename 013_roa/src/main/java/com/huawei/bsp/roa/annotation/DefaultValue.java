package com.huawei.bsp.roa.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * ROA中请求未带该参数时方法参数取的缺省值
 *
 */
@java.lang.annotation.Target(
{ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface DefaultValue {

    /**
     * @return 缺省值，按参数类型转换
     */
    String value();

}
