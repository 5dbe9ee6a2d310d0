/*
 * Turns an error RestfulResponse into a ServiceException by reading its body as RoaExceptionInfo
 * JSON with the shared Jackson mapper. The exception is always returned and never thrown, so
 * callers decide whether to throw it.
 */
package com.huawei.bsp.biz.rest;

import com.huawei.bsp.biz.base.JsonUtilBase;
import com.huawei.bsp.remoteservice.exception.ExceptionArgs;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.exceptionFrame.RoaExceptionInfo;
import com.huawei.bsp.roa.util.restclient.RestfulResponse;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 错误信息解析器
 */
public class ResponseErrorParser {
    private static final Logger LOGGER = LoggerFactory.getLogger(ResponseErrorParser.class);

	/**
	 * 解析响应错误信息
	 * @param rsp RestfulResponse
	 * @param args 方法参数
	 * @return 响应内容实体对象
	 */
	public static ServiceException parse(RestfulResponse rsp, Object[] args) {
        // The default is HTTP 500 with an empty message, and it is returned unchanged when rsp is
        // null.
        ServiceException ex = new ServiceException("", HttpURLConnection.HTTP_INTERNAL_ERROR);
        if (rsp == null) {
            return ex;
        }
        // The response status replaces the 500 before parsing, so it is kept even when the body
        // cannot be read.
        ex.setHttpCode(rsp.getStatus());
        try {
            String tmpResponseContent = rsp.getResponseContent();
            if (tmpResponseContent != null) {
                // Unknown JSON fields are ignored because the shared mapper turns off
                // FAIL_ON_UNKNOWN_PROPERTIES. A body of literal null gives a null exInfo and
                // leaves the id unset.
                RoaExceptionInfo exInfo = JsonUtilBase.getMapper().readValue(tmpResponseContent, RoaExceptionInfo.class);
                if (exInfo != null) {
                    ex.setId(exInfo.getExceptionId());
                    ex.setExceptionArgs(new ExceptionArgs(exInfo.getDescArgs(), exInfo.getReasonArgs(),
                            exInfo.getDetailArgs(), exInfo.getAdviceArgs()));
                }
            } else {
                LOGGER.error("rsp content is null");
            }
        } catch (IOException e) {
            // A body that is not valid JSON lands here. Only args[0], the request path, is logged,
            // so a non-null args array is expected to have at least one element.
            LOGGER.error("parse response error, request {}, status {}", args == null ? null : args[0], rsp.getStatus());
            ex.setId("com.huawei.bsp.roa.unknow.exception");
        }

        return ex;
	}

}
