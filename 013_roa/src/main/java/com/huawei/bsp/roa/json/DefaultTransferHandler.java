/*
 * Singleton handler that turns JSON text into objects and objects into JSON through one Jackson
 * mapper that rejects numbers for enums and floats for integers. decode takes one of three paths:
 * a List target with a class element type is read as a typed list, unquoted text for a
 * String-compatible target is returned unchanged, and everything else goes to the mapper. Failures
 * come back as ServiceException; mapping errors also carry the dotted field path of the bad value.
 */
package com.huawei.bsp.roa.json;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.remoteservice.exception.ExceptionArgs;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.json.util.ObjectMapperUtil;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

/**
 * <p>
 * 默认的数据转化器
 * </p>
 *
 */
public final class DefaultTransferHandler implements CustomTransferHandler {

    private static final OssLog LOGGER = OssLogFactory.getLogger(
            DefaultTransferHandler.class);

    private static final CustomTransferHandler INSTANCE = new DefaultTransferHandler();

    /**
     * configure returns the mapper itself, so both settings apply to the instance getMapper
     * returned.
     */
    private final static ObjectMapper MAPPER = ObjectMapperUtil.getMapper()
            .configure(
                    DeserializationFeature.FAIL_ON_NUMBERS_FOR_ENUMS, true)
            .configure(
                    DeserializationFeature.ACCEPT_FLOAT_AS_INT, false);

    private DefaultTransferHandler() {

    }

    /**
     * <p>
     * Gets instance.
     * </p>
     *
     * @return the instance
     */
    public static CustomTransferHandler getInstance() {
        return INSTANCE;
    }

    @Override
    public Object decode(String content, Class<?> target, Type genericType) throws ServiceException {
        Object obj = null;
        try {

            boolean isGeneric = false;
            // Only a parameterized type whose target List can be assigned to (List, Collection,
            // Object) is checked, e.g. List<Foo> swaps target to Foo.
            if (genericType instanceof ParameterizedType && target.isAssignableFrom(List.class)) {
                ParameterizedType paramType = (ParameterizedType) genericType;
                Type[] actTypes = paramType.getActualTypeArguments();

                // A wildcard or nested generic such as List<List<Foo>> is not a Class, so the list
                // is read against the raw target instead.
                if (actTypes != null && actTypes.length > 0 && actTypes[0] instanceof Class) {
                    target = (Class<?>) actTypes[0];
                    isGeneric = true;
                }
            }
            if (!isGeneric) {
                // Because Object also passes this check, unquoted text such as abc is returned as
                // is, while "abc" with quotes goes through the mapper and loses them.
                if (target.isAssignableFrom(String.class) && !content.startsWith("\"")) {
                    obj = content;
                } else {
                    obj = MAPPER.readValue(content, target);
                }
            } else {
                // Builds List<target> so each element is mapped to the element class.
                obj = MAPPER.readValue(content, MAPPER.getTypeFactory().constructCollectionType(List.class, target));
            }

        } catch (JsonMappingException jsonMappingException) {
            LOGGER.error("Bad parameter {}", jsonMappingException.getPathReference());
            String badParam = "bad param";

            // The path runs from the root to the bad value; if its first entry has a field name,
            // the names are joined with dots, e.g. order, items, price gives order.items.price.
            if (jsonMappingException.getPath() != null && !jsonMappingException.getPath().isEmpty()) {
                if (jsonMappingException.getPath().get(0).getFieldName() != null) {
                    int i = 0;
                    int pathSize = jsonMappingException.getPath().size();
                    StringBuilder messageBuilder = new StringBuilder();
                    messageBuilder.append(jsonMappingException.getPath().get(i).getFieldName());
                    for (i = 1; i < pathSize; i++) {
                        messageBuilder.append(".");
                        messageBuilder.append(jsonMappingException.getPath().get(i).getFieldName());
                    }
                    badParam = messageBuilder.toString();
                }
            }

            // The field path is passed as the only element of the array argument, while the
            // Jackson message becomes the exception text.
            ExceptionArgs exceptionArgs = new ExceptionArgs(null, new String[] {
            badParam
                    }, null, null);
            ServiceException serviceException = new ServiceException(jsonMappingException.getMessage());
            serviceException.setExceptionArgs(exceptionArgs);
            throw serviceException;
        } catch (Exception e) {
            // Other failures, such as malformed JSON or null content, are rethrown with only their
            // message and no field path.
            LOGGER.error("Bad parameter. Please check the http messages are valid json.");
            throw new ServiceException(e.getMessage());
        }
        return obj;
    }

    @Override
    public String encode(Object object) throws ServiceException {
        String requestJsonString = "";
        try {
            // A null object is written as the JSON text null; any serialization failure is wrapped
            // with its cause kept.
            requestJsonString = MAPPER.writeValueAsString(object);
        } catch (Exception e) {
            LOGGER.error("transfer the request pojo object to the json string has some error!");
            throw new ServiceException(e);
        }
        return requestJsonString;
    }

}
