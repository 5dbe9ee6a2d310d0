package com.huawei.bsp.roa.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 
 * <p>
 * 用于标记一个ROA WEB服务资源能响应DEL方法对资源的删除请求，如：
 * </p>
 * 
 * <pre>
 * &#064;DEL
 * public void deleteTicket(...) &#123;
 *      ....
 * &#125;
 * </pre>
 *
 */
@java.lang.annotation.Target(
{ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@HttpMethod("DELETE")
public @interface DEL {

}
