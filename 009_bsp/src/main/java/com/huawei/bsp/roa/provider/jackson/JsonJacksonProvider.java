/*
 * JSON message body reader and writer for ROA. It accepts every Java type and leaves the choice to
 * the media type in its annotations. Reading turns the body into a string; if fields of the target
 * class carry @ObjectValidator limits, it checks the parsed tree against them before converting,
 * so oversized input fails before any binding. Conversion in both directions goes through the
 * JsonConvert from JsonConvertFactory, and a ServiceException in reading or writing is logged and
 * rethrown as an IOException.
 */
package com.huawei.bsp.roa.provider.jackson;

import com.fasterxml.jackson.databind.JsonNode;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.remoteservice.exception.ExceptionArgs;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.annotation.Consumes;
import com.huawei.bsp.roa.annotation.ObjectValidator;
import com.huawei.bsp.roa.annotation.Produces;
import com.huawei.bsp.roa.common.RequestInputStream;
import com.huawei.bsp.roa.json.util.JsonConvertFactory;
import com.huawei.bsp.roa.json.util.ObjectMapperUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

/**
 * ROA的JSON消息体读写器，通过JsonConvertFactory的JsonConvert（含自定义转换处理器）转换；
 * 读取时按目标类字段上的@ObjectValidator限制对应JSON值的深度与长度
 *
 */
@Provider
@Produces({"application/json"})
@Consumes({"application/json"})
public class JsonJacksonProvider implements MessageBodyReader<Object>, MessageBodyWriter<Object> {

    private static final OssLog LOGGER = OssLogFactory.getLogger(JsonJacksonProvider.class);

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // Accepts every type; ProviderFactory matches JSON requests by the @Consumes media type
        // alone.
        return true;
    }

    @Override
    public Object readFrom(Class<Object> type, Type genericType, Annotation[] annotations, MediaType mediaType,
        MultivaluedMap<String, String> httpHeaders, InputStream entityStream)
        throws IOException, WebApplicationException {
        try {
            String json = new RequestInputStream(entityStream).getBodyStrForRequest();
            // The map is keyed by name and looked up with JSON field names, paired with that
            // field's @ObjectValidator limits.
            Map<String, ObjectValidator> limits = ValidatorAnnotationParser.parse(type);
            // With no limits the body is not parsed into a tree, only converted once.
            if (!limits.isEmpty()) {
                checkLimits(ObjectMapperUtil.getMapper().readTree(json), limits);
            }
            return JsonConvertFactory.getRestJsonConvert().convertAsObject(json, type, genericType);
        } catch (ServiceException e) {
            LOGGER.error("read json body failed: {}", e.getMessage());
            // A limit failure or a conversion error reaches the caller as an IOException carrying
            // the same message.
            throw new IOException(e.getMessage(), e);
        }
    }

    // Walks the whole tree: for each object field at any depth whose name has a limit, the value's
    // depth and size are checked, then the walk goes into the value.
    private static void checkLimits(JsonNode node, Map<String, ObjectValidator> limits) throws ServiceException {
        if (node == null) {
            return;
        }
        // Jackson returns no fields for arrays and scalars, so only objects take part here; arrays
        // are walked below.
        Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            ObjectValidator limit = limits.get(field.getKey());
            // Both comparisons are strict, so a value exactly at its limit passes; example: with
            // depth 2 and size 10, [[1],[2]] has depth 2 and size 2 and passes, while an
            // 11-character string fails.
            if (limit != null && (depth(field.getValue()) > limit.depth() || size(field.getValue()) > limit.size())) {
                // Built with the message-only constructor, so the id is the default id and the
                // status 500; the field name goes in as the reason argument.
                ServiceException exception = new ServiceException("object of field " + field.getKey()
                    + " exceeds depth " + limit.depth() + " or size " + limit.size());
                exception.setExceptionArgs(new ExceptionArgs(null, new String[] {field.getKey()}, null, null));
                throw exception;
            }
            // Nested objects are checked too, so a field name matches its limit at any level, not
            // only at the top.
            checkLimits(field.getValue(), limits);
        }
        // A root or nested array has its elements checked one by one.
        if (node.isArray()) {
            for (JsonNode element : node) {
                checkLimits(element, limits);
            }
        }
    }

    // Scalars count 0 and each enclosing container adds 1: {} is 1, {"a":[1]} is 2.
    private static int depth(JsonNode node) {
        if (!node.isContainerNode()) {
            return 0;
        }
        int max = 0;
        for (JsonNode child : node) {
            max = Math.max(max, depth(child));
        }
        return max + 1;
    }

    private static int size(JsonNode node) {
        // Strings count characters, containers count elements or fields, and other scalars count 0
        // through Jackson's size().
        return node.isTextual() ? node.textValue().length() : node.size();
    }

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return true;
    }

    @Override
    public long getSize(Object object, Class<?> type, Type genericType, Annotation[] annotations,
        MediaType mediaType) {
        // -1 tells the JAX-RS runtime the length is not known beforehand.
        return -1L;
    }

    @Override
    public void writeTo(Object object, Class<?> type, Type genericType, Annotation[] annotations,
        MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream)
        throws IOException, WebApplicationException {
        try {
            // The JSON is written as UTF-8 bytes; the stream is neither flushed nor closed here.
            entityStream.write(JsonConvertFactory.getRestJsonConvert().convertAsString(object)
                .getBytes(StandardCharsets.UTF_8));
        } catch (ServiceException e) {
            LOGGER.error("write json body failed: {}", e.getMessage());
            throw new IOException(e.getMessage(), e);
        }
    }
}
