/*
 * Spring bean post-processor that registers, after initialisation, each bean whose class carries
 * @Path, through ROA.addRestfulService. A failed registration is logged and the bean is still
 * returned, so the context keeps starting. Every bean is logged before initialisation and returned
 * unchanged. Destruction is never requested, so beans are not removed from ROA on shutdown.
 */
package com.huawei.bsp.roa;

import com.huawei.bsp.roa.annotation.Path;
import com.huawei.bsp.roa.exception.ROAException;
import com.huawei.bsp.util.AnnotationUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.DestructionAwareBeanPostProcessor;

public class ServicePostProcessor implements DestructionAwareBeanPostProcessor {

	private static final Logger LOGGER = LoggerFactory.getLogger(ServicePostProcessor.class);

	@Override
	public Object postProcessAfterInitialization(Object bean, String name) {
		if (isService(bean)) {
			try {
				ROA.addRestfulService(bean);
				LOGGER.warn("register ROA service {}", bean);
			} catch (ROAException e) {
				// The caught exception is logged as the last argument so its stack trace appears
				// with the bean.
				LOGGER.error("register roa service {} fail", bean, e);
			}
		}
		
		return bean;
	}

	@Override
	public Object postProcessBeforeInitialization(Object bean, String name) {
		
		LOGGER.warn("current init bean name={}, bean={}", name, bean.getClass().getCanonicalName());
		
		return bean;
	}

	@Override
	public void postProcessBeforeDestruction(Object bean, String name) {

	}

	@Override
	public boolean requiresDestruction(Object bean) {
		// Returning false tells Spring never to call postProcessBeforeDestruction for any bean.
		return false;
	}
	
	private boolean isService(Object bean) {
		Path path = AnnotationUtils.findAnnotation(bean.getClass(), Path.class);
		
		return path != null;
	}

}
