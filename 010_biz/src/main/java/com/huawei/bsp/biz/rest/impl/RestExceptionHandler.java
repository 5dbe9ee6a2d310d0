/*
 * Lets the ROA exception framework format errors that carry their own HTTP code and message. Each
 * method searches in the same way for a CustomException: the throwable itself, the direct cause of
 * a ServiceException, or the target of an InvocationTargetException that is the cause of a
 * ServiceException. needFormat reports whether one was found, and the other two methods fall back
 * to an empty body or 500 when none is.
 */
package com.huawei.bsp.biz.rest.impl;

import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.exceptionFrame.ExServiceExceptionHandler;

import java.lang.reflect.InvocationTargetException;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

/**
 * 异常处理类
 *
 **/
public class RestExceptionHandler implements ExServiceExceptionHandler {
    private static final int DEFAULT_ERROR_CODE = 500;

    @Override
    public Object formatException(HttpServletRequest httpServletRequest, Throwable throwable) {
        // When nothing is found, an empty string is returned, so callers are expected to check
        // needFormat first.
        Optional<CustomException> exception = extractException(throwable);
        return exception.map(cex -> cex.formatMessage(httpServletRequest)).orElse("");
    }

    @Override
    public boolean needFormat(HttpServletRequest httpServletRequest, Throwable throwable) {
        return extractException(throwable).isPresent();
    }

    @Override
    public int getHttpCode(Throwable throwable) {
        // A plain RuntimeException, or a ServiceException with an unrelated cause, maps to 500.
        return extractException(throwable).map(CustomException::getHttpCode).orElse(DEFAULT_ERROR_CODE);
    }

    /**
     * Searches at most two levels below a ServiceException; a CustomException nested deeper, or
     * wrapped in any other exception type, is not found.
     */
    private Optional<CustomException> extractException(Throwable throwable) {
        if (throwable instanceof CustomException) {
            return Optional.of((CustomException) throwable);
        }
        if (!(throwable instanceof ServiceException)) {
            return Optional.empty();
        }
        final ServiceException serviceException = (ServiceException) throwable;
        final Throwable cause = serviceException.getCause();
        if (cause instanceof CustomException) {
            return Optional.of((CustomException) cause);
        }
        if (!(cause instanceof InvocationTargetException)) {
            return Optional.empty();
        }
        InvocationTargetException invocationTargetException = (InvocationTargetException) cause;
        Throwable targetException = invocationTargetException.getTargetException();
        return targetException instanceof CustomException ? Optional.of((CustomException) targetException)
                : Optional.empty();
    }
}
