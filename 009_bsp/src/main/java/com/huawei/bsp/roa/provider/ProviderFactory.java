/*
 * Picks a message body reader or writer for a Java type and media type from a fixed list of
 * providers: JSON first, then XML, then plain text. A provider qualifies when it implements the
 * needed interface, carries the ROA @Consumes or @Produces annotation, declares a media type
 * compatible with the requested one, and accepts the type through isReadable or isWriteable. The
 * first one that qualifies wins, so list order decides ties. One shared instance serves every
 * caller.
 */
package com.huawei.bsp.roa.provider;

import com.huawei.bsp.roa.annotation.Consumes;
import com.huawei.bsp.roa.annotation.Produces;
import com.huawei.bsp.roa.provider.jackson.JsonJacksonProvider;
import com.huawei.bsp.roa.provider.jaxb.XmlCollectionJaxbProvider;
import com.huawei.bsp.roa.provider.plain.TextPlainProvider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;

/**
 * ROA的消息体读写器：按提供者的@Consumes/@Produces与isReadable/isWriteable选择
 *
 */
public final class ProviderFactory {

    private static final ProviderFactory INSTANCE = new ProviderFactory();

    private final List<Object> providers =
        Arrays.asList(new JsonJacksonProvider(), new XmlCollectionJaxbProvider(), new TextPlainProvider());

    private ProviderFactory() {
    }

    public static ProviderFactory getInstance() {
        return INSTANCE;
    }

    /**
     * 取得能按mediaType读取type的读取器
     *
     * @return 读取器，没有时为null
     */
    public MessageBodyReader<?> getMessageBodyReader(Class<?> type, Type genericType, Annotation[] annotations,
        MediaType mediaType) {
        // Returns null when no provider qualifies, and the caller must handle that.
        for (Object provider : providers) {
            Consumes consumes = provider.getClass().getAnnotation(Consumes.class);
            // JsonJacksonProvider accepts every type, so for JSON-compatible media types the
            // annotation check alone decides.
            if (provider instanceof MessageBodyReader && consumes != null && supports(consumes.value(), mediaType)
                && ((MessageBodyReader<?>) provider).isReadable(type, genericType, annotations, mediaType)) {
                return (MessageBodyReader<?>) provider;
            }
        }
        return null;
    }

    /**
     * 取得能按mediaType写出type的写入器
     *
     * @return 写入器，没有时为null
     */
    public MessageBodyWriter<?> getMessageBodyWriter(Class<?> type, Type genericType, Annotation[] annotations,
        MediaType mediaType) {
        for (Object provider : providers) {
            Produces produces = provider.getClass().getAnnotation(Produces.class);
            if (provider instanceof MessageBodyWriter && produces != null && supports(produces.value(), mediaType)
                && ((MessageBodyWriter<?>) provider).isWriteable(type, genericType, annotations, mediaType)) {
                return (MessageBodyWriter<?>) provider;
            }
        }
        return null;
    }

    /**
     * Each declared string is parsed on every call; a malformed annotation value throws
     * IllegalArgumentException from MediaTypeHeaderDelegate.
     */
    private static boolean supports(String[] types, MediaType mediaType) {
        for (String type : types) {
            // JAX-RS isCompatible compares type and subtype with wildcards and ignores parameters,
            // so application/json;charset=UTF-8 matches a declared application/json.
            if (MediaTypeHeaderDelegate.mediaType(type).isCompatible(mediaType)) {
                return true;
            }
        }
        return false;
    }
}
