/*
 * Implements DataSourceContext by calling the static setDBName(String) method of a MyBatis context
 * holder class found by reflection, so that class is needed only at runtime. The method is
 * resolved once in a static block through the thread context class loader. If that loader is null
 * or the lookup fails, the field stays null and setDataSource does nothing.
 */
package com.huawei.bsp.biz.common.dao.impl;

import com.huawei.bsp.biz.common.gapi.DataSourceContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MybatisDBContext implements DataSourceContext {
    private static final Logger LOGGER = LoggerFactory.getLogger(MybatisDBContext.class);

    private static final String MYBATIS_DB_CONTEXT_CLASS = "com.huawei.bsp.mybatis.datasource.DbContextHolder";

    private static final String SET_DB_NAME_METHOD = "setDBName";

    /**
     * Shared by all instances; null means the holder class or its method is unavailable.
     */
    private static Method mybatisContextMethod;

    static {
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl != null) {
                mybatisContextMethod =
                    cl.loadClass(MYBATIS_DB_CONTEXT_CLASS).getMethod(SET_DB_NAME_METHOD, String.class);
            }

        } catch (ClassNotFoundException e) {
            LOGGER.error("can't get mybatis data source context, no class found");
        } catch (NoSuchMethodException e) {
            LOGGER.error("can't get mybatis data source context, no method found");
        } catch (SecurityException e) {
            LOGGER.error("can't get mybatis data source context, no permission to run");
        }
    }

    @Override
    public void setDataSource(String dataSource) {
        if (mybatisContextMethod != null) {
            try {
                // The target is null because setDBName is static. Invocation errors, including
                // exceptions thrown inside setDBName, are only logged, so the caller is not told
                // that the switch failed.
                mybatisContextMethod.invoke(null, dataSource);
            } catch (IllegalAccessException e) {
                LOGGER.error("can't set mybatis data source {}, no access", dataSource);
            } catch (IllegalArgumentException e) {
                LOGGER.error("can't set mybatis data source {}, no IllegalArgumentException", dataSource);
            } catch (InvocationTargetException e) {
                LOGGER.error("can't set mybatis data source {}, no InvocationTargetException", dataSource);
            }
        }
    }

}
