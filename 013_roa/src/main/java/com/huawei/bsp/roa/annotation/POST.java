package com.huawei.bsp.roa.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 
 * <p>
 * 用于标记一个ROA WEB服务资源能响应POST方法对资源的创建请求，如：
 * </p>
 * 
 * <pre>
 * &#064;POST
 * public void createTicket(...) &#123;
 *      ....
 * &#125;
 * </pre>
 *
 */
@java.lang.annotation.Target(
{ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@HttpMethod("POST")
public @interface POST {

}
