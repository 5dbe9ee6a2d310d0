/*
 * Runtime-retained annotation giving one or more resource paths on a service class or a sub-path
 * on a method, readable through reflection.
 */
package com.huawei.bsp.roa.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * ROA中标记RESTful服务资源路径的注解类：类上为服务的根路径（可有多个），方法上为子路径（可含{var}）
 *
 */
@java.lang.annotation.Target(
{ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Path {

    String[] value();

}
