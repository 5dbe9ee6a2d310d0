package com.huawei.bsp.roa.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 
 * <p>
 * 用于标记一个ROA WEB服务资源能响应PUT方法对资源的全局更新请求，如：
 * </p>
 * 
 * <pre>
 * &#064;PUT
 * public void modifyTicket(...) &#123;
 *      ....
 * &#125;
 * </pre>
 *
 */
@java.lang.annotation.Target(
{ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@HttpMethod("PUT")
public @interface PUT {

}
