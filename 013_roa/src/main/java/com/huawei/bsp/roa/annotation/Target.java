/*
 * Runtime-retained, documented annotation on a POJO class giving the target path of an ROA
 * resource, with placeholders like {{1}}; its meta-annotation is written fully qualified because
 * this type's own name Target would otherwise shadow java.lang.annotation.Target.
 */
package com.huawei.bsp.roa.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 
 * <p>
 * 用于标记一个ROA WEB服务资源的目标路径，用法类似ROA的@Path，该注解作用于ROA POJO类，如：
 * </p>
 * 
 * <pre>
 * &#064;Target("ftp://files.example:21/catalog/{{1}}")
 * class ResultPOJO &#123;
 * 	....
 * &#125;
 * </pre>
 *
 */
@java.lang.annotation.Target(
{ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Target {

    // The target path; required, with no default.
    String value();
}
