/*
 * Thin wrappers over com.huawei.bsp.roa.util.clientsdk.JsonUtil that turn empty input into either
 * an error or null. Parse and write failures are logged by exception class only and then rethrown,
 * converted or swallowed, depending on the method.
 */
package com.huawei.cloudsop.common.tokenhelper.util.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.remoteservice.exception.ServiceException;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

//CHECKSTYLE IGNORE THIS LINE: FinalClass
public class JsonHelper {
    private static final OssLog LOGGER = OssLogFactory.getLogger(JsonHelper.class);

    /**
     * 转换成JsonNode.
     *
     * @param jsonstr jsonstr
     * @return JsonNode
     * @throws ServiceException
     */
    public static JsonNode parserJsonNode(String jsonstr)
            throws ServiceException {
        // Null, empty and whitespace-only text are rejected up front with the same 400 error as
        // malformed JSON.
        if (StringUtils.isBlank(jsonstr)) {
            throw new ServiceException("error.json_format_failed", 400);
        }
        try {
            return com.huawei.bsp.roa.util.clientsdk.JsonUtil.getMapper().readTree(jsonstr);
        } catch (JsonProcessingException e) {
            // Only the exception class name is logged, not its message or the input text.
            LOGGER.error("error format: {}", e.getClass().getName());
            throw new ServiceException("error.json_format_failed", 400);
        }
    }


    /**
     * @param jsonstr jsonstr
     * @param type    type
     * @param <T>     entity类型
     * @return Entity
     * @throws IOException
     */
    public static <T> T unMarshal(String jsonstr, TypeReference<T> type)
            throws IOException {
        try {
            // Null or empty input yields null instead of an exception; whitespace-only text is
            // still passed on to the parser.
            if (!StringUtils.isNotEmpty(jsonstr)) {
                return null;
            }
            return com.huawei.bsp.roa.util.clientsdk.JsonUtil.unMarshal(jsonstr, type);
        } catch (IOException e) {
            LOGGER.error("error format: {}", e.getClass().getName());
            // The failure is rethrown with the original as its cause, so callers can still reach
            // the parser's failure.
            throw new IOException("unMarshal json Ref failed", e);
        }
    }

    public static String marshal(Object marshalOjbect) {
        try {
            if (marshalOjbect == null) {
                return null;
            }
            return com.huawei.bsp.roa.util.clientsdk.JsonUtil.marshal(marshalOjbect);
        } catch (IOException e) {
            LOGGER.error("marshal error: {}", e.getClass().getName());
            // Callers get null both for a null argument and for a serialization failure, so they
            // cannot tell the two apart from the result alone.
            return null;
        }
    }
}
