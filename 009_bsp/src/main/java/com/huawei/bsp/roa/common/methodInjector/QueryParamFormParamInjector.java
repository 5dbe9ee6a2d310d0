/*
 * Builds a method argument from query or form parameters, treating the importedTypes map as a
 * second source merged with the request's values. setMethodArgValue chooses the route by type.
 * Map.class gets every parameter prefixed "key.". Types with a registered BeanUtils Converter get
 * one value through getBaseValue. Other non-array types are instantiated and populated from the
 * "key." parameters, and arrays collect all values from getArrayParameters. Names that contain a
 * "class" property element are dropped before populating, and base types must pass a round-trip
 * check or a 400 ServiceException is thrown.
 */
package com.huawei.bsp.roa.common.methodInjector;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.common.HttpContext;
import com.huawei.bsp.roa.common.RestMethodItem;
import com.huawei.bsp.roa.common.RestRegisterItem;
import com.huawei.bsp.roa.util.ServletUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.Converter;
import org.apache.commons.lang3.StringUtils;

public class QueryParamFormParamInjector implements ParamInjector{
	private static final OssLog LOGGER = OssLogFactory.getLogger(QueryParamFormParamInjector.class);
	
	private static volatile QueryParamFormParamInjector queryParamFormParamInjector = null;	
	
	/**
	 * Uses the same double-checked locking as the other injectors; the volatile field makes it
	 * work across threads.
	 */
	public static QueryParamFormParamInjector getInstance(){
		if (queryParamFormParamInjector == null) {
			synchronized (QueryParamFormParamInjector.class) {
				if (queryParamFormParamInjector == null) {
					queryParamFormParamInjector = new QueryParamFormParamInjector();
				}
			}
		}
		return queryParamFormParamInjector;
	}
	/**
	 * Separates the argument key from a property name; for example, key "user" selects parameters
	 * like "user.name".
	 */
	private static final Character PROPERTY_ACCESS_MARK = '.';

	/**
	 * Matches "class" as a whole path element bounded by start or end, ".", "[" or "(". So
	 * "class.classLoader" and "a.class" match, while "className" does not.
	 */
	private static final Pattern CLASS_PROPERTY = Pattern.compile("(^|[.\\[(])class([.\\[(]|$)");
	
	/**
	 * For these wrapper types getBaseValue returns null when the parameter is missing. Together
	 * with PRIMITIVE they make up isBaseType.
	 */
	private static final List<Class<?>> PRIMITIVE_PACK = new ArrayList<Class<?>>(){{
		add(Integer.class);
		add(Long.class);
		add(Boolean.class);
		add(Double.class);
		add(Float.class);
		add(Byte.class);
		add(Character.class);
	}};
	
	/**
	 * Primitive types get no null shortcut: a missing value with no inside default goes on to
	 * convertParam as null.
	 */
	private static final List<Class<?>> PRIMITIVE = new ArrayList<Class<?>>(){{
		add(Integer.TYPE);
		add(Long.TYPE);
		add(Boolean.TYPE);
		add(Double.TYPE);
		add(Float.TYPE);
		add(Character.TYPE);
		add(Byte.TYPE);
	}};
	
	@Override
	public Object inject(Class<?> argType, Type genericType, RestMethodItem methodItem, String key, HttpContext httpContext, 
			RestRegisterItem restRegisterItem, HttpServletResponse response, Map<String, Object> importedTypes) throws ServiceException{
		return setMethodArgValue(argType, methodItem, key, httpContext, importedTypes);
	}

    private Object setMethodArgValue(Class<?> type, RestMethodItem methodItem,
          String key, HttpContext httpContext, Map<String, Object> importedTypes)
                  throws ServiceException {
		// The test is for exactly Map.class; a parameter declared as HashMap, for instance, does
		// not take this route.
		if (type == Map.class) {
	    	return getParametersStartingWith(httpContext.getHttpServletRequest(), key + PROPERTY_ACCESS_MARK, importedTypes);
	    }
        String[] value;
		if (!type.isArray()){
	    	// Whether a Converter is registered decides scalar versus bean. Any type without one
	    	// is built as a POJO from the prefixed parameters.
	    	Converter converter = ConvertUtils.lookup(type);
	        if (converter == null) {
	            try {
	                return getPOJOValue(type, key, httpContext, importedTypes);
	            } catch (IllegalAccessException e) {
	                LOGGER.error("set value of arg {} exception", type, e);
	            } catch (InstantiationException e) {
	                LOGGER.error("set value of arg {} exception", type, e);
	            } catch (InvocationTargetException e) {
                    LOGGER.error("set value of arg {} exception", type, e);
                }
	            // Reflection failures are logged and the argument becomes null rather than failing
	            // the request.
	            return null;
	        }
	    	return getBaseValue(httpContext, key, importedTypes, type);
	    }
	    value = getArrayParameters(httpContext, importedTypes, key);
	    if (value != null) {
	        // The collected strings are converted element by element into the target array type.
	        return ConvertUtils.convert(value, type);
	    }
        return null;
	}

    private Object getBaseValue(HttpContext httpContext, String key,
            Map<String, Object> importedTypes, Class<?> type)
            throws ServiceException {
        String value;
        value = getValue(httpContext, importedTypes, key);
	    if (value == null) {//基本类型默认值问题
	    	// This entry is returned for any missing key, whatever the argument's name, before the
	    	// wrapper-type null shortcut is tried.
	    	Object obj = importedTypes.get(KEY_DEFAULT_VALUE_INSIDE);
	    	if(obj != null){
	    		return obj;
	    	}
	    	if(PRIMITIVE_PACK.contains(type)){
	    		return null;
	    	}
	    }
	   return convertParam(value, type);
    }

    private Object getPOJOValue(Class<?> type, String key, HttpContext httpContext,
            Map<String, Object> importedTypes) throws InvocationTargetException,
            IllegalAccessException, InstantiationException {
        Object obj;
        // Requires an accessible no-arg constructor. Failures come out as the checked exceptions
        // that setMethodArgValue catches.
        obj = type.newInstance();
        BeanUtils.populate(obj, getParametersStartingWith(httpContext.getHttpServletRequest(), key + PROPERTY_ACCESS_MARK, importedTypes));
        return obj;
    }
    
    /**
     * Example: "1.50" to Double gives 1.5. Its text "1.5" differs from the input, but
     * isSameFloatValue finds Double.valueOf("1.50") equal, so it is accepted. "007" to Integer
     * gives "7", which is rejected with 400.
     */
    private Object convertParam(String value, Class<?> type) throws ServiceException {
        if (isBaseType(type)) {
            Object result = ConvertUtils.convert(value, type);
            if (result.toString().equals(value) || isSameFloatValue(value, result)) {
                return result;
            } else {
                LOGGER.error("convert invalid parameter {} to integer", value);
                throw new ServiceException("framwork.remote.SystemError", 400);
            }
        }  
        return ConvertUtils.convert(value, type);
    }
    
    /**
     * Only Double and Float results are compared numerically. Any other result type, a null value
     * or unparsable text returns false.
     */
    private boolean isSameFloatValue(String value, Object result) {
        if (value == null) {
            return false;
        }
        try {
            if (result instanceof Double) {
                return Double.valueOf(value).equals(result);
            }
            if (result instanceof Float) {
                return Float.valueOf(value).equals(result);
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return false;
    }

    private boolean isBaseType(Class<?> type) {
        return PRIMITIVE.contains(type) || PRIMITIVE_PACK.contains(type);
    }
	
    @SuppressWarnings("unchecked")
	private Map<String, Object> getParametersStartingWith(ServletRequest request, String prefix, Map<String, Object> importedTypes) {
        // Request parameters are filtered first; imported keys are stripped of the prefix before
        // being compared with them.
        Map<String, Object> params = ServletUtils.getParametersStartingWith(request, prefix);
        Iterator<Map.Entry<String, Object>> paramIterator = params.entrySet().iterator();
        while (paramIterator.hasNext()) {
            if (isClassProperty(paramIterator.next().getKey())) {
                LOGGER.info("Parameters cannot contain classLoader");
                // Removing through the iterator avoids a ConcurrentModificationException while
                // walking the map.
                paramIterator.remove();
            }
        }
        if(importedTypes != null && !importedTypes.isEmpty()){
			for (Map.Entry<String, Object> entry : importedTypes.entrySet()) {
				String keyTemp = entry.getKey();
				// Keys containing "class.classLoader" are skipped even when they lack the prefix.
				if (keyTemp.contains("class.classLoader")) {
					LOGGER.info("Parameters cannot contain classLoader");
					continue;
				}

				if (keyTemp.startsWith(prefix)) {
					String keyTemp1 = StringUtils.substringAfter(keyTemp, prefix);
					if (isClassProperty(keyTemp1)) {
						LOGGER.info("Parameters cannot contain classLoader");
						continue;
					}
					// When a key exists in both sources the values merge into a String array.
					// Request values come first in every case except request-single plus
					// imported-array, which gives ["x","y","a"] for imported ["x","y"] and request
					// "a". Request ["a"] plus imported "b" gives ["a","b"].
					if (params.containsKey(keyTemp1)) {
						if (params.get(keyTemp1) instanceof Object[]) {
							Object[] obj = (Object[]) params.get(keyTemp1);
							if (entry.getValue() instanceof Object[]) {
								Object[] extobj = (Object[]) entry.getValue();
								Object[] dest = new String[obj.length + extobj.length];
								System.arraycopy(obj, 0, dest, 0, obj.length);
								System.arraycopy(extobj, 0, dest, obj.length, extobj.length);
								params.put(keyTemp1, dest);
							} else {
								Object[] dest = new String[obj.length + 1];
								System.arraycopy(obj, 0, dest, 0, obj.length);
								dest[obj.length] = entry.getValue();
								params.put(keyTemp1, dest);
							}
						} else {
							if (entry.getValue() instanceof Object[]) {
								Object[] extobj = (Object[]) entry.getValue();
								Object[] dest = new String[extobj.length + 1];
								System.arraycopy(extobj, 0, dest, 0, extobj.length);
								dest[extobj.length] = params.get(keyTemp1);
								params.put(keyTemp1, dest);
							} else {
								Object[] obj = new String[2];
								obj[0] = params.get(keyTemp1);
								obj[1] = entry.getValue();
								params.put(keyTemp1, obj);
							}
						}
					} else {
						// A key found only in importedTypes is added with its value unchanged.
						params.put(keyTemp1, entry.getValue());
					}
				}
			
		}
        }
		
		return params;
	}
	
	private static boolean isClassProperty(String name) {
		return name != null && CLASS_PROPERTY.matcher(name).find();
	}

	/**
	 * Request values come first, followed by imported ones. A String[] is appended whole, and any
	 * other imported value is appended as its toString. Example: request ["1","2"] plus imported
	 * "3" gives ["1","2","3"]. A key in neither source gives null.
	 */
	private String[] getArrayParameters(HttpContext ioc, Map<String, Object> importedTypes, String key) {
		
		String[] value = ioc.getHttpServletRequest().getParameterValues(key);
		
		if(importedTypes != null && !importedTypes.isEmpty() && importedTypes.containsKey(key)){
			Object extValue = importedTypes.get(key);
			if( extValue instanceof String[]){
				String[] extobj = (String[]) extValue;
				if(value != null){
					String[] dest = new String[extobj.length + value.length];
					System.arraycopy(value, 0, dest, 0, value.length);
					System.arraycopy(extobj, 0, dest, value.length, extobj.length);
					return dest;
				}else{
					String[] dest = new String[extobj.length];
					System.arraycopy(extobj, 0, dest, 0, extobj.length);
					return dest;
				}
			}else{
				if(value != null){
					String[] dest = new String[value.length + 1];
					System.arraycopy(value, 0, dest, 0, value.length);
					dest[value.length] = extValue.toString();
					return dest;
				}else{
					return new String[]{extValue.toString()};
				}
			}
		}
		
		return value;
	}

	/**
	 * A non-blank request value always wins. Otherwise the imported value is used, and for an
	 * array only its first element.
	 */
	private String getValue(HttpContext ioc, Map<String, Object> importedTypes, String key) {
		String value = ioc.getHttpServletRequest().getParameter(key);
		if(StringUtils.isBlank(value)){
			if(importedTypes != null && !importedTypes.isEmpty()){
				Object result = importedTypes.get(key);
				if(result != null){
					if(result instanceof Object[]){
						Object temp = ((Object[])importedTypes.get(key))[0];
						if(temp != null){
							value = temp.toString();
						}
					}else{
						value = result.toString();
					}
					
				}
			}
		}
		return value;
	}
}
