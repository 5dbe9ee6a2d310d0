/*
 * Resolves a method parameter from the servlet request attribute whose name is the parameter's
 * name. ArgumentsParser calls it only after annotation and body handling have left the value null.
 * A missing attribute yields null, which lets the caller move on to @DefaultValue or a primitive
 * default.
 */
package com.huawei.bsp.roa.common.methodInjector;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.common.HttpContext;
import com.huawei.bsp.roa.common.RestMethodItem;
import com.huawei.bsp.roa.common.RestRegisterItem;

import java.lang.reflect.Type;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Attribute parameter injector
 * <br>
 */
public class AttributeParamInjector implements ParamInjector {
  private static final OssLog LOGGER = OssLogFactory.getLogger(AttributeParamInjector.class);

  /**
   * Shared instance created on first use under the class lock; volatile lets threads see it
   * without holding that lock.
   */
  private static volatile AttributeParamInjector attributeParamInjector = null;

  /**
   * get Instance
   *
   * @return AttributeParamInjector
   */
  public static AttributeParamInjector getInstance() {
    if (attributeParamInjector == null) {
      synchronized (AttributeParamInjector.class) {
        if (attributeParamInjector == null) {
          attributeParamInjector = new AttributeParamInjector();
        }
      }
    }
    return attributeParamInjector;
  }

  @Override
  public Object inject(Class<?> clazz, Type type, RestMethodItem restMethod, String argument,
      HttpContext context, RestRegisterItem root, HttpServletResponse res,
      Map<String, Object> defaultValueMap) throws ServiceException {
    // Only restMethod, context and argument are used; the type, register item, response and
    // default map are ignored.
    return setMethodArgValueFromAttribute(restMethod, context, argument);
  }

  // Returns the request attribute named argName, or null if it is not set.
  private Object setMethodArgValueFromAttribute(final RestMethodItem methodItem,
      final HttpContext httpContext, String argName) {

    ServletRequest request = httpContext.getHttpServletRequest();

    Object attr = request.getAttribute(argName);
    if (null != attr) {
      // The guard avoids building the debug message when debug logging is off.
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("invoke method:{}, param {} use attrs :{}", methodItem, argName, attr);
      }
      return attr;
    }
    return null;
  }
}
