/*
 * Builds the argument array for reflectively calling a REST method by walking its parameters in
 * declaration order and choosing a source for each one. HttpContext parameters receive the context
 * itself, and AsyncResponse parameters of asynchronous methods receive a new async response. Every
 * other parameter first goes through annotation handling: @QueryParam or @PathParam selects its
 * injector, and without either the request content type chooses between body parsing and form
 * parsing. A value that is still null then falls back to a request attribute named after the
 * parameter, and after that to a @DefaultValue or a primitive zero, so the order of these steps
 * decides which source wins.
 */
package com.huawei.bsp.roa.common.methodInjector;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.annotation.DefaultValue;
import com.huawei.bsp.roa.annotation.PathParam;
import com.huawei.bsp.roa.annotation.QueryParam;
import com.huawei.bsp.roa.async.AsyncResponse;
import com.huawei.bsp.roa.common.HttpContext;
import com.huawei.bsp.roa.common.RestMethodItem;
import com.huawei.bsp.roa.common.RestRegisterItem;
import com.huawei.bsp.roa.util.ServletUtils;
import com.huawei.bsp.util.AnnotationUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * ArgumentsParser
 * <p/>
 * Converts the request data into the argument list needed to call a REST method,
 * using the parameter injectors for the context, async response, query, path,
 * body and attribute parameters.
 * <br>
 */
public class ArgumentsParser {

  private static final OssLog LOGGER = OssLogFactory.getLogger(ArgumentsParser.class);

  private static final Integer ZERO = 0;

  private static final Character SPACE = ' ';

  /**
   * Converts the parameter value of the request to the parameter value specified by the REST method
   *
   * @param item registered main information
   * @param methodItem target method to be executed
   * @param httpContext HTTP context
   * @param response HTTP response
   * @param map additional values passed to the injectors
   * @return parameter array
   * @throws ServiceException service exception
   */
  public static Object[] parseArgumets(RestRegisterItem item, RestMethodItem methodItem,
      HttpContext httpContext, HttpServletResponse response, Map<String, Object> map)
      throws ServiceException {

    // The index i below is shared by types, args, anns and the argument names, so all four must
    // describe the same parameter list.
    Method method = methodItem.getMethod();

    Class<?>[] types = method.getParameterTypes();
    Object[] args = new Object[types.length];
    Annotation[][] anns = method.getParameterAnnotations();
    for (int i = 0; i < types.length; i++) {

      // httpContext
      if (types[i] == HttpContext.class) {
        // The match is by exact class, so a parameter declared as a supertype such as Object does
        // not take this branch; only the context is passed to the injector.
        args[i] =
            HttpContextParamInjector.getInstance()
                .inject(null, null, null, null, httpContext, null, null, null);
        continue;
      }

      // AsyncResponse parameter of an asynchronous REST method
      if (types[i] == AsyncResponse.class && methodItem.isAsync()) {
        // An AsyncResponse parameter gets a response only when the method item is flagged async;
        // otherwise it falls through to annotation handling like any other type.
        args[i] =
            AsyncResponseParamInjector.getInstance()
                .inject(null, null, methodItem, null, httpContext, null, response, null);
        continue;
      }

      // obtain the value through the parameter annotations
      injectByAnnotation(item, methodItem, httpContext, map, method, types, args, anns, i);

      // not found yet: look it up in the request attributes
      if (args[i] == null) {
        // The parameter name at index i is the attribute key, which assumes getArgumentNames
        // yields one name per parameter.
        args[i] =
            AttributeParamInjector.getInstance().inject(types[i], null, methodItem,
                methodItem.getArgumentNames()[i], httpContext, item, null, null);
      }

      // still not found: use the annotated or primitive default value
      if (args[i] == null) {
        // For example, an int parameter with no annotation and no attribute ends as ZERO, while an
        // Integer parameter stays null.
        args[i] = getDefaultValue(anns[i], types[i]);
      }

    }
    return args;
  }

  private static void injectByAnnotation(RestRegisterItem item, RestMethodItem methodItem,
      HttpContext httpContext, Map<String, Object> map, Method method, Class<?>[] types,
      Object[] args, Annotation[][] anns, int i) throws ServiceException {
    // Slot 0 holds the @QueryParam and slot 1 the @PathParam; either slot may be null.
    Object[] result = getParamFromAnnotation(anns, i);
    QueryParam queryParam = (QueryParam) result[0];
    PathParam pathParam = (PathParam) result[1];

    // A parameter carrying both annotations is rejected before anything is read, and the message
    // names the method and the parameter type.
    if (queryParam != null && pathParam != null) {
      throw new ServiceException(
          "can't  annotation a parameter with @QueryParam and @PathParam at the same time:"
              + methodItem + "(" + types[i] + ")");
    }

    // Process the QueryParam annotation
    if (queryParam != null) {
      String key = queryParam.value();
      // A copy is filled so that adding the default entry never changes the caller's map, which
      // later parameters reuse.
      Map<String, Object> defaultValMap = new HashMap<>();
      if (map != null) {
        defaultValMap.putAll(map);
      }
      // The computed default travels under this key, e.g. @QueryParam("page") @DefaultValue("1")
      // int page puts Integer 1 here.
      defaultValMap.put("key_default_value_inside", getDefaultValue(anns[i], types[i]));

      args[i] =
          QueryParamFormParamInjector.getInstance().inject(types[i], null, methodItem, key,
              httpContext, item, null, defaultValMap);
    }

    // handling PathParam annotations
    if (pathParam != null) {
      args[i] =
          PathParamInjector.getInstance().inject(types[i], null, methodItem, pathParam.value(),
              httpContext, item, null, null);
    }

    // no query or path annotation: resolve from the body or form by content type
    if (queryParam == null && pathParam == null) {
      // Only parameters without a query or path annotation reach content-type based parsing.
      args[i] = parseParam(item, methodItem, httpContext, map, method, types, i);
    }
  }

  private static Object[] getParamFromAnnotation(Annotation[][] anns, int i) {
    QueryParam queryParam = null;
    PathParam pathParam = null;
    // Annotations other than @QueryParam and @PathParam are ignored here; @DefaultValue is read
    // separately by getDefaultValue.
    for (Annotation annotation : anns[i]) {
      if (annotation.annotationType() == QueryParam.class) {
        queryParam = (QueryParam) annotation;
      } else if (annotation.annotationType() == PathParam.class) {
        pathParam = (PathParam) annotation;
      }
    }

    Object[] result = new Object[2];
    result[0] = queryParam;
    result[1] = pathParam;
    return result;
  }

  private static Object parseParam(RestRegisterItem item, RestMethodItem methodItem,
      HttpContext httpContext, Map<String, Object> map, Method method, Class<?>[] types, int i)
      throws ServiceException {

    // Process the body annotations
    String type = httpContext.getHttpServletRequest().getContentType();
    // When getContentType returns null, a header literally named "contentType" is tried instead.
    if (type == null) {
      type = httpContext.getHttpServletRequest().getHeader("contentType");
    }
    String[] consumesTypes = methodItem.getConsumesType();
    // The body is parsed only when the request names a content type and the method declares
    // consume types; otherwise the value comes from query or form data.
    if (StringUtils.isNotBlank(type) && consumesTypes != null) {
      String contentType = ServletUtils.formatContentType(type);
      if ("application/json".equalsIgnoreCase(contentType)
          || "application/xml".equalsIgnoreCase(contentType)) {
        // JSON and XML receive the generic parameter type so that the injector can see type
        // arguments such as List<String>.
        Type genericType = method.getGenericParameterTypes()[i];
        return MessageBodyParamInjector.getInstance().inject(types[i], genericType, methodItem,
            methodItem.getArgumentNames()[i], httpContext, item, null, map);
      } else if ("text/plain".equalsIgnoreCase(contentType)) {
        // Plain text uses only the raw class, with no generic type.
        return MessageBodyParamInjector.getInstance().inject(types[i], null, methodItem,
            methodItem.getArgumentNames()[i], httpContext, item, null, map);
      } else {
        // Any other content type, such as form data, is read by the parameter name through the
        // query and form injector.
        return QueryParamFormParamInjector.getInstance().inject(types[i], null, methodItem,
            methodItem.getArgumentNames()[i], httpContext, item, null, map);
      }
    } else {
      LOGGER
          .error("The REST service do not have any of @PathParam/@QueryParam/@Consumes tags. "
              + "This definition is confusing and may be NOT supported in the future, "
              + "Please change your code.");
      return QueryParamFormParamInjector.getInstance().inject(types[i], null, methodItem,
          methodItem.getArgumentNames()[i], httpContext, item, null, map);
    }
  }

  private static Object getDefaultValue(Annotation[] anns, Class type) {
    // An annotated default takes precedence; the primitive zero is used only when it is absent.
    Object value = parseDefaultValue(anns, type);
    if (value == null) {
      value = getPrimitivesDefaultValue(type);
    }

    return value;
  }

  private static Object parseDefaultValue(Annotation[] anns, Class type) {
    DefaultValue defaultValue =
        AnnotationUtils.getAnnotation(anns, DefaultValue.class);
    if (defaultValue != null) {
      String value = defaultValue.value();
      // The annotation string is converted to the parameter class, e.g. "5" for an int parameter
      // becomes Integer 5.
      return ConvertUtils.convert(value, type);
    }

    return null;
  }

  private static Object getPrimitivesDefaultValue(Class type) {
    // Wrapper and object types match none of these branches and return null.
    if (type == boolean.class) {
      return java.lang.Boolean.FALSE;
    }

    if (type == byte.class) {
      return (byte) 0;
    }

    if (type == char.class) {
      return SPACE;
    }

    if (type == double.class) {
      return 0.0d;
    }

    if (type == float.class) {
      return 0.0f;
    }

    if (type == int.class) {
      return ZERO;
    }

    if (type == long.class) {
      return 0L;
    }

    if (type == short.class) {
      return (short) 0;
    }

    return null;
  }

}
