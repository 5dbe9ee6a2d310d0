package com.huawei.bsp.roa.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 标记ROA方法注解（@POST、@PUT、@DEL、@PATCH）对应的HTTP方法名
 *
 */
@java.lang.annotation.Target(
{ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface HttpMethod {

    /**
     * @return HTTP方法名
     */
    String value();

}
