package com.huawei.bsp.roa.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * ROA中把HTTP查询参数（或表单参数）注入到方法参数的注解类
 *
 */
@java.lang.annotation.Target(
{ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface QueryParam {

    /**
     * @return 查询参数名
     */
    String value();

}
