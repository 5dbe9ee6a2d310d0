package com.huawei.bsp.roa.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * <p>
 * 标记定义的业务方法需要以异步方式执行
 * </p>
 *
 */
@java.lang.annotation.Target(
{ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Async {

    /**
     * <p>
     * 异步超时时间，单位：ms，若值为0，表示没有超时时间。
     * </p>
     * 
     * @return 异步超时时间
     */
    long value();
}
