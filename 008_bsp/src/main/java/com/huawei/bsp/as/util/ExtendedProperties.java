/*
 * A Properties subclass that adds no fields or behaviour of its own.
 */
package com.huawei.bsp.as.util;

import java.util.Properties;

/**
 * PropertiesUtil.loadPropertiesEx加载的属性集
 */
public class ExtendedProperties extends Properties {
    private static final long serialVersionUID = 1L;
}
