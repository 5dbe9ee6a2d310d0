package com.huawei.bsp.roa.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * <p>
 * 用于标记ROA资源POJO类中需要做合法性检查的字段
 * </p>
 *
 */
@Documented
@java.lang.annotation.Target( {ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ObjectValidator {

    /**
     * <p>
     * 表示返回值最大深度，0表示不设深度限制，1表示最大深度为1，以此类推。
     * </p>
     *
     * @return 返回值最大深度
     */
    int depth();

    /**
     * <p>
     * 表示返回值最大长度，0表示不设长度限制，1表示最大长度为1，以此类推。
     * </p>
     *
     * @return 返回值最大长度
     */
    int size();
}
