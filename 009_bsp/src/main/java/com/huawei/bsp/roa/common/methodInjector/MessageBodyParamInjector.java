/*
 * Reads the HTTP request body into one resource-method argument. inject first matches the
 * request's content type against the method's consumes types, then asks the shared ProviderFactory
 * for a MessageBodyReader suited to the argument type and that media type, and finally lets the
 * reader parse the request input stream. An I/O failure while reading becomes a ServiceException
 * with HTTP code 400. That exception carries the exception args of a ServiceException cause and
 * the handler named by the method's ExceptionHandler annotation. getInstance hands out one lazily
 * created instance.
 */
package com.huawei.bsp.roa.common.methodInjector;

import com.huawei.bsp.remoteservice.exception.ExceptionArgs;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.annotation.ExceptionHandler;
import com.huawei.bsp.roa.common.HttpContext;
import com.huawei.bsp.roa.common.RestMethodItem;
import com.huawei.bsp.roa.common.RestRegisterItem;
import com.huawei.bsp.roa.provider.MediaTypeHeaderDelegate;
import com.huawei.bsp.roa.provider.ProviderFactory;
import com.huawei.bsp.roa.util.ServletUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.MessageBodyReader;

public class MessageBodyParamInjector implements ParamInjector{

	/**
	 * Declared volatile so that double-checked locking in getInstance never lets another thread
	 * see a partly constructed instance.
	 */
	private static volatile MessageBodyParamInjector messageBodyParamInjector = null;	
	/**
	 * Fetched once when the class loads and shared by every call to inject.
	 */
	private static ProviderFactory providerFactory = ProviderFactory.getInstance();
	
	/**
	 * The outer null check skips locking once the instance exists. The inner check stops two
	 * threads that both saw null from creating two instances.
	 */
	public static MessageBodyParamInjector getInstance(){
		if (messageBodyParamInjector == null) {
			synchronized (MessageBodyParamInjector.class) {
				if (messageBodyParamInjector == null) {
					messageBodyParamInjector = new MessageBodyParamInjector();
				}
			}
		}
		return messageBodyParamInjector;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Object inject(Class<?> argType, Type genericType,
			RestMethodItem methodItem, String key,
			HttpContext httpContext, RestRegisterItem restRegisterItem, HttpServletResponse response, Map<String, Object> importedTypes) throws ServiceException {
		@SuppressWarnings("rawtypes")
		MessageBodyReader messageBodyReader = null;
		Object argValue = null;
		MediaType contentType = null;
		HttpServletRequest request = httpContext.getHttpServletRequest();
		Method method = methodItem.getMethod();		
		// This is the consumes entry as the method declares it, in its own casing. It is null when
		// the request has no content type or that type is not listed in consumes.
		String parseType = getParseType(request, methodItem);		
		if (parseType != null) {
			contentType = MediaTypeHeaderDelegate.mediaType(parseType);
			// The reader lookup is keyed on the argument class, its generic type, the method's
			// annotations and the matched media type.
			messageBodyReader = providerFactory.getMessageBodyReader(argType, genericType, method.getAnnotations(), contentType);
			// If no reader fits, the call fails here, before the request body is touched.
			if (null == messageBodyReader) {
				throw new ServiceException("Could not find message body reader for type: " + argType
						+ " of content type: " + parseType);
			}
			try {
			    InputStream in = request.getInputStream();				
				// The httpHeaders argument is passed as null, so the reader sees only the media
				// type and the raw body stream.
				argValue = messageBodyReader.readFrom(argType, genericType, method.getAnnotations(), contentType, null, in);
			} catch (WebApplicationException ex) {				
				// A WebApplicationException is only wrapped; unlike the IOException path, no 400
				// code or handler is set.
				throw new ServiceException(ex);
			} catch (IOException e) {
				// exceptionArgs stays null unless the IOException's cause is a ServiceException
				// with non-null args. That lets details raised inside the reader reach the caller.
				ExceptionArgs exceptionArgs = null;
			    if (e.getCause() instanceof ServiceException) {
			        if (null != ((ServiceException) e.getCause()).getExceptionArgs()) {
			            exceptionArgs = ((ServiceException) e.getCause()).getExceptionArgs();
		            }
                }
			    ServiceException paramEx = new ServiceException("MessageBodyParam Injector Error,please check your body data.");
			    paramEx.setExceptionArgs(exceptionArgs);
			    paramEx.setId("framwork.remote.Paramerror");
			    paramEx.setHttpCode(400);
			    paramEx.setExceptionHandler(this.getExceptionHandler(methodItem.getMethod()));
			    throw paramEx;
			}
		}else{
			throw new ServiceException("Could not find " + getContentType(request) + " type in @Consumes");
		}
		return argValue;
	}	

	/**
	 * Returns the annotation's value, or null when the method has no ExceptionHandler annotation.
	 */
	private static String getExceptionHandler(Method method){
        ExceptionHandler ah = method.getAnnotation(ExceptionHandler.class);
        return (null == ah) ? null : ah.value();
    }    
	
	/**
	 * Compares ignoring case and returns the first consumes entry that matches, in declared order.
	 * For example, a formatted request type "application/json" with consumes {"Application/JSON"}
	 * returns "Application/JSON".
	 */
	private String getParseType(HttpServletRequest request, RestMethodItem methodItem){
		String contentType = getContentType(request);
		if (contentType == null ){ 
			return null; 
		}
		String[] supportTypes = methodItem.getConsumesType();
		for (String supportType : supportTypes) {
			if (supportType.equalsIgnoreCase(contentType)) {
				return supportType;
			}
		}
		return null;
	}
	
	private String getContentType(HttpServletRequest request){
		String contentType = request.getContentType();
		if (contentType == null ) {
			// This fallback reads a header literally named "contentType" when the servlet reports
			// no Content-Type. Either value is then normalised by ServletUtils.formatContentType.
			contentType = request.getHeader("contentType");
		}
		return ServletUtils.formatContentType(contentType);
	}
}
