package com.huawei.bsp.roa.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 
 * <p>
 * 用于标记一个ROA WEB服务资源能响应GET方法对资源的请求
 * </p>
 * 
 * <pre>
 * &#064;GET
 * public void getTicket(...) &#123;
 *      ....
 * &#125;
 * </pre>
 *
 */
@java.lang.annotation.Target(
{ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface GET {

}
