package com.huawei.bsp.roa.exceptionFrame;

import com.huawei.bsp.remoteservice.exception.ServiceException;

public class FormatExceptionInfo {
    /**
     * Public id for errors of unknown kind; its exact spelling is the value.
     */
    public static final String UNKNOW_ERROR_EXCEPTION_CODE = "com.huawei.bsp.roa.unknow.exception";

    /**
     * Convert exception information to message
     * @param cloudsexp  sdk  exception
     * @return Multi-language return values
     */
    public static Object formatMessage(ServiceException cloudsexp){
        // Both overloads delegate to RoaExceptionInfo without changing the argument.
        return RoaExceptionInfo.formatMessage(cloudsexp);
    }

    /**
     * Convert exception codes to message
     * @param exceptionId  exception id
     * @return Multi-language return values
     */
    public static Object formatMessage(String exceptionId){
        return RoaExceptionInfo.formatMessage(exceptionId);
    }
}
