package com.huawei.bsp.roa.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * <p>
 * 用于标记ROA资源请求(Get)之后需要添加上的Link信息
 * </p>
 *
 */
@java.lang.annotation.Target(
{ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface AddLinks {

}
