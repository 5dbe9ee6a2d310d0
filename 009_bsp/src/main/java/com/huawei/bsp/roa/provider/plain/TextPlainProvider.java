/*
 * Reads a plain-text or HTML request body into a String for the JAX-RS runtime. The runtime first
 * asks isReadable, then calls readFrom, which hands the entity stream to RequestInputStream and
 * returns its body text; only reading is implemented here, with no writer.
 */
package com.huawei.bsp.roa.provider.plain;

import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.annotation.Consumes;
import com.huawei.bsp.roa.annotation.Produces;
import com.huawei.bsp.roa.common.RequestInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;

@Provider
@Produces({MediaType.TEXT_PLAIN, MediaType.TEXT_HTML})
@Consumes({MediaType.TEXT_PLAIN, MediaType.TEXT_HTML})
public class TextPlainProvider implements MessageBodyReader<String>
{
    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType)
    {
        // Exact class comparison, so a parameter declared as Object or CharSequence is not read by
        // this provider.
        return type == String.class;
    }

    @Override
    public String readFrom(Class<String> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException, WebApplicationException
    {
        RequestInputStream  requestInputStream = new RequestInputStream(entityStream);
        try
        {
            return requestInputStream.getBodyStrForRequest();
        }
        catch (ServiceException e)
        {
            // MessageBodyReader only allows IOException or WebApplicationException to escape, so
            // the ServiceException is wrapped with its cause kept.
            throw new IOException(e);
        }
    }
}
