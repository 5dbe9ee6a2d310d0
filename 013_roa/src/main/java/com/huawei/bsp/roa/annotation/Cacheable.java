package com.huawei.bsp.roa.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * <p>
 * 标记定义的业务方法产生结果可缓存
 * </p>
 *
 */
@java.lang.annotation.Target(
{ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Cacheable {

    /**
     * <p>
     * 缓存的最大有效时间
     * </p>
     * 
     * @return max-age
     */
    long maxAge() default 86400;

    /**
     * <p>
     * 根据strategy指定的策略类生成指定的缓存策略对象
     * </p>
     * 
     * @return 缓存策略类
     */
    String strategy() default "";
}
