/*
 * Extracts one path parameter from the request path and converts it to the argument's type. If the
 * first value of the method's @Path contains "{", parsePathParamEx finds the key by name among
 * "{key}" segments. Otherwise parsePathParam reads the key as a zero-based index into the segments
 * that follow the matched service and method path. The request path comes from the REST_PATH_INFO
 * request attribute, else from getPathInfo, with repeated slashes collapsed. For Integer, Long and
 * Boolean, including their primitives, a value that does not print back as its input is rejected
 * with a 400 ServiceException.
 */
package com.huawei.bsp.roa.common.methodInjector;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.annotation.Path;
import com.huawei.bsp.roa.common.HttpContext;
import com.huawei.bsp.roa.common.RestMethodItem;
import com.huawei.bsp.roa.common.RestRegisterItem;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.lang3.StringUtils;

public class PathParamInjector implements ParamInjector{
	private static final OssLog LOGGER = OssLogFactory.getLogger(PathParamInjector.class);
	
	private static volatile PathParamInjector pathParamInjector = null;	
	
	/**
	 * Only these six types get the round-trip check in convertParam; any other type is converted
	 * without it.
	 */
	private static final List<Class<?>> PRIMITIVE = new ArrayList<Class<?>>(){{
		add(Integer.class);
		add(Long.class);
		add(Boolean.class);
		add(Integer.TYPE);
		add(Long.TYPE);
		add(Boolean.TYPE);
	}};;
	
	public static PathParamInjector getInstance(){
		if (pathParamInjector == null) {
			synchronized (PathParamInjector.class) {
				if (pathParamInjector == null) {
					pathParamInjector = new PathParamInjector();
				}
			}
		}
		return pathParamInjector;
	} 

	@Override
	public Object inject(Class<?> argType, Type genericType, final RestMethodItem methodItem, final String key,
	        HttpContext httpContext, final RestRegisterItem restRegisterItem, final HttpServletResponse response,
	        Map<String, Object> importedTypes) throws ServiceException {

	    String[] paths = restRegisterItem.getPaths();
        return parsePathParam(key, httpContext, argType, methodItem.getMethod(), paths);
	}
	
	
    /**
     * Example: "007" converted to Integer gives 7. Since "7" differs from "007", the value is
     * logged and a ServiceException with code 400 is thrown.
     */
    private Object convertParam(String val, Class<?> type) throws ServiceException {
        if (PRIMITIVE.contains(type)) {
            Object result = ConvertUtils.convert(val, type);
            if (result.toString().equals(val)) {
                return result;
            } else {
                LOGGER.error("convert invalid parameter {} to integer", val);
                throw new ServiceException("framwork.remote.SystemError", 400);
            }
        } else {
            return ConvertUtils.convert(val, type);
        }
    }

	
	private Object parsePathParam(String key, HttpContext ioc, Class<?> argType, Method method, String[] methodPath)throws ServiceException{
		Integer index ;
		String[] temp;
		Path methodAnnotation = method.getAnnotation(Path.class);
		// The first @Path value decides the branch: a template with "{" is matched by name,
		// anything else by numeric index.
		boolean hasPathTemplate = isParsePathParam(method);
		if (hasPathTemplate) {
		    return this.parsePathParamEx(key, ioc, argType, method, methodPath);
		} else {
	        if (key != null) {
	            String origPath = (String) ioc.getHttpServletRequest().getAttribute(
	                    "REST_PATH_INFO");
	            if (origPath == null) {
	                origPath = ioc.getHttpServletRequest().getPathInfo();
	            }
	            
	            // Collapses runs of slashes, so "//svc///items/5" becomes "/svc/items/5" before
	            // any prefix matching.
	            String httpPath = origPath.replaceAll("[/]{2,}", "/");
	            String tempValue = getTempValue(method, methodPath, httpPath);
	            if ((null != tempValue) && (StringUtils.isNotBlank(tempValue))) {
	                try {
	                    if (tempValue.startsWith("/")) {
	                        tempValue = tempValue.substring(1);
	                    }
	                    // Here the key must be a number. A non-numeric key throws
	                    // NumberFormatException, which is logged and leads to a null result.
	                    // Example: remainder "/5/x" becomes "5/x"; key "1" gives "x", and key "2"
	                    // is past the two segments so null is returned.
	                    index = Integer.parseInt(key);
	                    temp = tempValue.split("/");
	                    if (index >= temp.length) {
	                        return null;
	                    }
	                    
	                    final String val = temp[index];
	                    return this.convertParam(val, argType);
	                } catch (NumberFormatException ex) {
	                    Object[] args = new Object[3];
	                    args[0] = key;
	                    args[1] = methodAnnotation;
	                    args[2] = origPath;
	                    LOGGER.error("error key={}: path={},request.getPathInfo()={}", args,ex);
	                }
	            }
	        }
		}
		return null;
	}

    private String getTempValue(Method method, String[] methodPath, String httpPath) {
        String tempValue = null;
        for (String path : methodPath) {
            
            String strPathTemp = path;
            if (!path.startsWith("/")) {
                strPathTemp = "/" + path;
            }
            
            if (method.getAnnotation(Path.class) != null) {
                String thisPath = getMethodPath(method);
                // getMethodPath returns null when @Path has several values; the prefix is then
                // just the service path.
                if (thisPath != null) {
                    strPathTemp = strPathTemp + thisPath;
                    strPathTemp = strPathTemp.replaceAll("[/]{2,}", "/");
                }
            } 
            
            if (httpPath.startsWith(strPathTemp)) {
                tempValue = StringUtils.substringAfter(httpPath, strPathTemp);
            }
        }
        
        return tempValue;
    }
	
	private Object parsePathParamEx(String key, HttpContext ioc, Class<?> argType, Method method, String[] methodPath)throws ServiceException{	   
	    
	    Path methodAnnotation = method.getAnnotation(Path.class);
		 
		if (key != null) {
            String origPath = (String) ioc.getHttpServletRequest().getAttribute(
                    "REST_PATH_INFO");
            if (origPath == null) {
                origPath = ioc.getHttpServletRequest().getPathInfo();
            }
            
            String httpPath = origPath.replaceAll("[/]{2,}", "/");
			String tempValue = null;
			String methodPathTemplate = null;
			//格式类似：/cmp/project/111/module/{key}的情况，直接处理完毕后就返回
			if(-1 != methodPath[0].indexOf("}") && -1 != methodPath[0].indexOf("{")){
			    String[] pathItems = methodPath[0].split("/");
			    String[] reqPathItems = httpPath.split("/");
			    if(pathItems.length <= reqPathItems.length){
			        for(int i = 0; i < pathItems.length; i++){
			            if(pathItems[i].equals("{" + key + "}")){
			                return convertParam(reqPathItems[i], argType);
			            }
			        }
			    }else{
			        return null;
			    }
			    
			}
			    
			// Strips the service path from the request path. Which helper does this depends on
			// whether the first registered path has braces.
			tempValue = getDelPath(methodPath, httpPath);
				
			if ((null != tempValue)&& (StringUtils.isNotBlank(tempValue))) {
				
			    String[] realPath = tempValue.split("/");
				if(methodAnnotation != null){
					// Only the first @Path value is used, normalised to "/x/" form and compared
					// segment by segment with the remainder.
					methodPathTemplate = formatePath(methodAnnotation.value()[0]);
					String[]mptplt = methodPathTemplate.split("/");
					String paramValue = "";
					if(realPath.length >= mptplt.length){
						for(int i = 0; i < mptplt.length; i++){
							if(mptplt[i].equals("{" + key + "}")){
								paramValue = realPath[i];
								break;
							}
						}
					}
					// If the key is not found, or the remainder has fewer segments than the
					// template, paramValue stays "" and that empty string is still converted
					// instead of returning null.
					return this.convertParam(paramValue, argType);
				}
			}
		}
		return null;
	}

    private String getDelPath(String[] methodPath, String httpPath) {
        String tempValue;
        //路径中包含有{}的情况
        if(-1 != methodPath[0].indexOf("{") && -1 != methodPath[0].indexOf("}")){
            tempValue = RestRegisterItem.getPathByDelServicePathWithParam(httpPath, methodPath);
        }else{
        	tempValue = RestRegisterItem.getPathByDelServicePathNoParam(httpPath, methodPath);
        	
        }
        return tempValue;
    }

	/**
	 * 描述 是否解析参数 <br>
	 *
	 * @param method 在ROA框架处理的方法
	 * @return 是否解析参数
	 */
	private boolean isParsePathParam(Method method){
		//解析@Path
		Path methodAnnotation = method.getAnnotation(Path.class);
		if(methodAnnotation != null){
			// Only the first @Path value is checked. An empty value array, or no annotation at
			// all, means the index-based branch is used.
			if(methodAnnotation.value().length > 0){
				String  mathPath = methodAnnotation.value()[0];
				// 路径中含有"{"时走占位符的方式，如 /cmp/{projectId}
				if(mathPath.indexOf("{") >= 0){
					return true;
				}else{
					return false;
				}
				
			}
		}
		return false;
	}
	
	/** <br>
	 * 			  
	 * @param method 在ROA框架处理的方法
	 * @return 方法上@Path的路径，多个值时为null
	 */
	private String getMethodPath(Method method) {
		Path pathAnno = method.getAnnotation(Path.class);
		
		// No annotation counts as the root path "/".
		if (pathAnno == null) {
			return "/";
		}
		
		// Examples: "items/" becomes "/items", and "/" stays "/". Several values return null,
		// which getTempValue then ignores.
		if (pathAnno.value().length == 1) {
			String path = pathAnno.value()[0];
			if (path.endsWith("/") && path.length() == 1) {
				return "/";
			}
			if (!path.startsWith("/")) {
				path = "/" + path;
			}
			if (path.endsWith("/")) {
				path = path.substring(0, path.lastIndexOf("/"));
			}
			LOGGER.info("{}: The Path is {}", method.getName(), path);
			return path;
		}else{
			LOGGER.info("{}: The @Path on the method is null", method.getName());
		}
		return null;
	}
	
	/**
	 * Trims the input, makes sure it starts and ends with "/", then collapses runs of slashes.
	 * Example: " a//b " becomes "/a/b/", and "" becomes "/".
	 */
	public String formatePath(String strTemp){
		String path = "";
		if(strTemp.isEmpty())
		{
			path = "";
		}
		else
		{			
			path = strTemp.trim();
		}
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		if (!path.endsWith("/")) {
			path = path + "/";
		}
		return path.replaceAll("[/]{2,}", "/");
	}
	
}
