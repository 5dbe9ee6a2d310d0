package com.huawei.baize.base.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * @description: nullable
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Nullable {
}
