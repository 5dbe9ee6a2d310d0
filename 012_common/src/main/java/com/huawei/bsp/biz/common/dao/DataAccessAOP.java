/*
 * Wraps every method of classes in any dao package under com.huawei.bsp. It logs any throwable
 * with the method signature and rethrows it as a ServiceException carrying the "data_access" key.
 */
package com.huawei.bsp.biz.common.dao;

import com.huawei.bsp.remoteservice.exception.ServiceException;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;

@Aspect
@Order(500)
public class DataAccessAOP {
    private static final Logger LOGGER = LoggerFactory.getLogger(DataAccessAOP.class);

    @Around("(execution(* com.huawei.bsp..*.dao.*.*(..)))")
    public Object dataAccessException(ProceedingJoinPoint joinPoint) throws ServiceException {
        try {
            return joinPoint.proceed();
        } catch (Throwable e) {
            LOGGER.error(joinPoint.getSignature().toString() + " access fail.", e);
            // The cause is not passed on, so callers see only the generic key and the stack trace
            // exists only in the log.
            throw new ServiceException("data_access");
        }
    }
}
