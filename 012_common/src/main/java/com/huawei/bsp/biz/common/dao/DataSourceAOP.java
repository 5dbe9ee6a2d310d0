/*
 * Runs before any com.huawei.bsp method that carries both @Transactional and @DataSource, passing
 * the annotation's value to the injected DataSourceContext. With no context set, the advice does
 * nothing.
 */
package com.huawei.bsp.biz.common.dao;

import com.huawei.bsp.biz.common.gapi.DataSourceContext;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.springframework.core.annotation.Order;
import org.springframework.transaction.annotation.Transactional;

@Aspect
@Order(300)
public class DataSourceAOP {
    private DataSourceContext context;

    @Before(
        "execution(* com.huawei.bsp..*.*(..)) && @annotation(tranctional) && @annotation(dataSource)")
    public void asignDataSource(JoinPoint joinPoint, Transactional tranctional, DataSource dataSource) {
        if (context != null) {
            context.setDataSource(dataSource.value());
        }
    }

    public void setContext(DataSourceContext context) {
        this.context = context;
    }
}
