/*
 * Stores the Spring ApplicationContext in a static field when Spring sets it on this component, so
 * static callers such as servlet filters can look up beans without injection.
 */
package com.huawei.bsp.roa.filter.operationlog;

import java.util.Map;
import java.util.Optional;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component("cloudsopsdk_springContextHolder")
public class SpringContextHolder implements ApplicationContextAware {
    private static ApplicationContext context;

    public SpringContextHolder() {
    }

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        setContext(applicationContext);
    }

    private static void setContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    /**
     * Used by get a bean from in getBeansOfType.
     *
     * @param clazz class of the bean
     * @return a bean
     */
    public static <T> T get1BeanOfType(Class<T> clazz) {
        // Before Spring has set the context this returns null, so callers must handle a missing
        // bean.
        if (context == null) {
            return null;
        }

        Map<String, T> beans = context.getBeansOfType(clazz);
        // If several beans match, an arbitrary one is returned; if none match, the result is null.
        Optional<T> anyBeanOptional = beans.values().stream().findAny();
        return anyBeanOptional.orElse(null);
    }
}
