/*
 * Defines the contract shared by the injectors: each one builds a single resource-method argument
 * from the request, the method's metadata and an extra map of imported values.
 */
package com.huawei.bsp.roa.common.methodInjector;

import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.common.HttpContext;
import com.huawei.bsp.roa.common.RestMethodItem;
import com.huawei.bsp.roa.common.RestRegisterItem;

import java.lang.reflect.Type;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

public interface ParamInjector {
    
    /**
     * This is the importedTypes key for a fallback value; QueryParamFormParamInjector.getBaseValue
     * returns that entry when the named parameter is missing.
     */
    public static final String KEY_DEFAULT_VALUE_INSIDE = "key_default_value_inside";

    Object inject(Class<?> type, Type genericType, RestMethodItem methodItem, String key, HttpContext httpContext,
            RestRegisterItem restRegisterItem, HttpServletResponse response, Map<String, Object> importedTypes)
            throws ServiceException;
    
}
