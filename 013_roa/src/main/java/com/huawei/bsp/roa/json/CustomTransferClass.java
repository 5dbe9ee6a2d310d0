package com.huawei.bsp.roa.json;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * 自定义转换内容的内容
 * </p>
 *
 */
@Target( {ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface CustomTransferClass {

    /**
     * <p>表示实现{@link com.huawei.bsp.roa.json.CustomTransferHandler}的转换类.</p>
     * 
     * @return 转换类
     */
    Class<?> value();
}
