/*
 * Writes the result of a REST method, or an error, to the servlet response. writeToResponse picks
 * a content type from the method's produces list and the Accept header, then sets the status and
 * UTF-8 encoding. It writes null results through appendWriterEmpty and strings directly. Other
 * objects go through a JAX-RS MessageBodyWriter from ProviderFactory, or through the shared
 * Jackson mapper with angle-bracket escaping when encoding is requested and the Jackson provider
 * is chosen. If no writer fits, handleException takes over and maps the throwable to a 404 error
 * page or a JSON body with a chosen status. The exception handler is one static field shared by
 * all requests.
 */
package com.huawei.bsp.roa.web;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.common.HttpContext;
import com.huawei.bsp.roa.common.RestMethodItem;
import com.huawei.bsp.roa.exception.ROAException;
import com.huawei.bsp.roa.exception.builder.ROAExceptionBuilder;
import com.huawei.bsp.roa.exceptionFrame.ExServiceExceptionHandler;
import com.huawei.bsp.roa.exceptionFrame.FormatExceptionInfo;
import com.huawei.bsp.roa.provider.MediaTypeHeaderDelegate;
import com.huawei.bsp.roa.provider.ProviderFactory;
import com.huawei.bsp.roa.provider.jackson.JsonJacksonProvider;
import com.huawei.bsp.util.JsonUtil;
import com.huawei.bsp.util.StringEscapeUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.ext.MessageBodyWriter;

/**
 * The only state is static (the logger and the handler), so every method is static.
 */
public class ResponseWriter {

    private static OssLog log = // NOSONAR
            OssLogFactory.getLogger(ResponseWriter.class);

    /**
     * 异常处理handler。
     */
    private static ExServiceExceptionHandler handler = null;

    /**
     * 异常处理handler setter
     *
     * @param handler 异常处理handler
     */
    public static void setHandler(ExServiceExceptionHandler handler) {
        // Replaces the handler for every later call in the process; null disables the custom
        // formatting step in handleException.
        ResponseWriter.handler = handler;
    }

    /**
     * The writeToResponse methodItem.
     *
     * @param httpContext http 上下文对象
     * @param response    httpServletResponse对象
     * @param data        响应对象
     * @param methodItem  当前请求的RestMethodItem对象
     * @param isNeedEncode 是否需要对字符串进行编码
     */
    public static void writeToResponse(HttpContext httpContext, HttpServletResponse response, Object data,
                                       RestMethodItem methodItem, boolean isNeedEncode) throws IOException {
        // May be null when the method declares several produce types and none fits the Accept
        // header; a non-String result then finds no writer and goes to the error path.
        String contentType = getResponseContentType(httpContext.getHttpServletRequest(), methodItem);
        // Status, content type and encoding are set before any body is written, since they cannot
        // change once output is committed.
        setResponseInformation(httpContext, response, methodItem, contentType);
        MessageBodyWriter writer = null;
        if (data != null) {
            // Strings skip the MessageBodyWriter lookup and are written as text.
            if (!(data instanceof String)) {
                MediaType mediaType = null;
                Method method = methodItem.getMethod();
                if (contentType != null) {
                    mediaType = MediaTypeHeaderDelegate.mediaType(contentType);
                    // The writer is looked up by the method's declared return type, not the
                    // runtime class of data.
                    writer = ProviderFactory.getInstance()
                            .getMessageBodyWriter(method.getReturnType(), method.getGenericReturnType(),
                                    method.getAnnotations(), mediaType);
                }

                if (writer == null) {
                    // Code 2 is not the 404 code, so handleException answers through one of its
                    // JSON branches and overwrites the status set above.
                    ROAException exception = ROAExceptionBuilder.build(2,
                            "Could not find message body reader for type: " + method.getReturnType()
                                    + " of content type: "
                                    + contentType, null);
                    handleException(httpContext.getHttpServletRequest(), response, exception);
                    return;
                }

                // Only when encoding is requested and the Jackson provider is chosen is the object
                // turned into a string, so that angle brackets can be escaped; other writers
                // stream the data without escaping.
                if (isNeedEncode && writer instanceof JsonJacksonProvider) {
                    appendWriterJson(response, data, isNeedEncode);
                } else {
                    // A response allows getOutputStream or getWriter but not both; each branch
                    // here uses exactly one of them.
                    OutputStream outputStream = response.getOutputStream();
                    writer.writeTo(data, method.getReturnType(),
                            method.getGenericReturnType(),
                            method.getAnnotations(), mediaType,
                            new MultivaluedHashMap(),
                            outputStream);
                }
            } else {
                appendWriterString(response, data, isNeedEncode);
            }
        } else {
            appendWriterEmpty(response, methodItem);
        }
    }

    private static void appendWriterEmpty(HttpServletResponse response, RestMethodItem methodItem) throws IOException {
        try (PrintWriter pw = response.getWriter()) {
            // PrintWriter.append(null) writes the text "null", so a non-void method returning null
            // yields the body "null", while a void method gets an empty body; both cases close the
            // writer.
            if (!methodItem.getMethod().getReturnType().equals(Void.TYPE)) {
                pw.append(null);
            }
        }
    }

    private static void setResponseInformation(HttpContext httpContext, HttpServletResponse response, RestMethodItem
            methodItem, String contentType) {
        setResponseStatus(httpContext, response);
        response.setContentType(contentType);
        response.setCharacterEncoding("UTF-8");
    }

    private static void appendWriterJson(HttpServletResponse response, Object data, boolean isNeedEncode) throws
            IOException {
        try (PrintWriter pw = response.getWriter()) {
            String jsonStr = JsonUtil.SIMPLE_OBJECT_MAPPER.writeValueAsString(data);
            if (isNeedEncode) {
                jsonStr = StringEscapeUtils.escapeAngleBrackets(jsonStr);
            }
            writerAppend(pw, jsonStr);
        }
    }

    private static void appendWriterString(HttpServletResponse response, Object data, boolean isNeedEncode) throws
            IOException {
        try (PrintWriter pw = response.getWriter()) {
            // The cast holds because writeToResponse calls this only for String data.
            String resData = (String) data;
            if (isNeedEncode) {
                resData = StringEscapeUtils.escapeAngleBrackets(resData);
            }
            pw.append(resData);
        }
    }

    private static void setResponseStatus(HttpContext httpContext, HttpServletResponse response) {
        // A status set on the context by the service takes precedence; otherwise the status is
        // 200.
        if (httpContext.isHaveResponseSetStatus()) {
            response.setStatus(httpContext.getResponseStatus());
        } else {
            response.setStatus(HttpServletResponse.SC_OK);
        }
    }

    public static void handleException(HttpServletRequest request, HttpServletResponse response, Throwable throwable)
            throws IOException { // NOSONAR
        Object data = null;
        // Checks run in order: a ROAException with code 4 becomes a container 404 error via
        // sendError rather than a JSON body.
        if (throwable instanceof ROAException && ((ROAException) throwable).getCode() == 4) {
            response.sendError(404, "not exist rest service");
            log.error("not exist rest service", throwable);
        } else if (handler != null && handler.needFormat(request, throwable)) {
            data = handler.formatException(request, throwable);
            responseExceptionJSON(response, data, handler.getHttpCode(throwable));
            log.error("ExServiceException", throwable);
        } else if (throwable instanceof ServiceException) {
            data = FormatExceptionInfo.formatMessage((ServiceException) throwable);
            responseExceptionJSON(response, data, ((ServiceException) throwable).getHttpCode());
            log.error("ServiceException", throwable);
        } else {
            // Anything else gets a generic message key and status 500.
            data = FormatExceptionInfo.formatMessage("com.huawei.bsp.roa.unknow.exception");
            responseExceptionJSON(response, data, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            log.error("SC_INTERNAL_SERVER_ERROR", throwable);
        }
    }

    private static void responseExceptionJSON(HttpServletResponse response, Object data, int httpCode)
            throws IOException {
        // 设置httpCode
        response.setStatus(httpCode);
        // 设置response body
        writeJsonImpl(response, data);
    }

    private static void writeJsonImpl(HttpServletResponse response, Object data)
            throws IOException, JsonGenerationException, JsonMappingException { // NOSONAR
        // 设置content-type为json
        response.setContentType(MediaType.APPLICATION_JSON);
        response.setCharacterEncoding("UTF-8");

        // 写response body信息
        try (PrintWriter pw = response.getWriter()) {
            // String data is written as-is and taken to be JSON already; other objects go through
            // the shared mapper; null gives the text "null".
            if (data != null) {
                if (data instanceof String) {
                    pw.append(data.toString());
                } else {
                    String jsonStr = JsonUtil.SIMPLE_OBJECT_MAPPER.writeValueAsString(data);
                    pw.append(jsonStr);
                }
            } else {
                pw.append(null);
            }
        }
    }

    /**
     * Writes nothing when no writer is given.
     */
    private static void writerAppend(PrintWriter pw, String str) {
        if (null != pw) {
            pw.append(str);
        }
    }

    /**
     * get response type from request and service info. if service not support the mediaType return null.
     *
     * @param httpServletRequest the http request.
     * @param methodItem         rest method item.
     * @return media type string.
     */
    private static String getResponseContentType(HttpServletRequest httpServletRequest, RestMethodItem methodItem) {
        // Without a method item the response defaults to JSON.
        if (methodItem == null) {
            return MediaType.APPLICATION_JSON;
        }

        String[] producesType = methodItem.getProducesType();

        if (producesType != null && producesType.length > 0) {
            // A single produce type is used whatever the Accept header says.
            if (producesType.length == 1) {
                return producesType[0];
            } else {
                List<String> accepts = parseAccept(httpServletRequest.getHeader("Accept"));
                if (accepts != null && accepts.size() != 0) {
                    for (String accept : accepts) {
                        for (String type : producesType) {
                            String baseType = type.split(";")[0].trim();
                            if (baseType.equalsIgnoreCase(accept) || "*/*".equals(accept) || "*".equals(accept)
                                    || (accept.endsWith("/*") && baseType.toLowerCase()
                                    .startsWith(accept.substring(0, accept.length() - 1).toLowerCase()))) {
                                return type;
                            }
                        }
                    }
                    // An empty Accept header parses to one empty entry, which matches no non-empty
                    // produce type, so it also ends here with null.
                    return null;
                } else {
                    // With no Accept header, the first declared type is used.
                    return producesType[0];
                }

            }
        }

        // A method with no produces declaration also defaults to JSON.
        return MediaType.APPLICATION_JSON;
    }

    /**
     * parse the Accept value to a string list.
     *
     * @param accept value of accept.
     * @return a string list.
     */
    private static List<String> parseAccept(String accept) {
        if (accept == null) {
            return null;
        }
        ArrayList<String> types = new ArrayList<String>();
        // Parameters such as ";q=0.9" are cut from each entry, keeping only the trimmed media
        // type.
        String[] medias = accept.split(",");
        for (int i = 0; i < medias.length; i++) {
            types.add(medias[i].split(";")[0].trim());
        }

        return types;
    }
}
