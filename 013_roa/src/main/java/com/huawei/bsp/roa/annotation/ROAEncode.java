package com.huawei.bsp.roa.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * ROA框架使用本注解标记需要编码的POJO类
 *
 */
@java.lang.annotation.Target(
{ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ROAEncode {

    /**
     * <p>
     * 表示是否编码
     * </p>
     *
     * @return true表示需要编码，false其他
     */
    boolean value();

}
