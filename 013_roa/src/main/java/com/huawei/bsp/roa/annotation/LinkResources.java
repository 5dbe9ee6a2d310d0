/*
 * Container annotation, kept at runtime, that lets one method carry several LinkResource entries.
 */
package com.huawei.bsp.roa.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * <p>
 * 用于在一个方法上标记多个LinkResource
 * </p>
 *
 */
@java.lang.annotation.Target(
{ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface LinkResources {

    // The LinkResource entries; required, with no default.
    LinkResource[] value();
}
