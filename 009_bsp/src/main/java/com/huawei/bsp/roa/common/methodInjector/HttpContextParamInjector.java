/*
 * Returns the current HttpContext unchanged, so a REST method parameter declared as HttpContext
 * receives the context of the request being handled.
 */
package com.huawei.bsp.roa.common.methodInjector;

import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.common.HttpContext;
import com.huawei.bsp.roa.common.RestMethodItem;
import com.huawei.bsp.roa.common.RestRegisterItem;

import java.lang.reflect.Type;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * request parameters related to the object
 * <br>
 */
public class HttpContextParamInjector implements ParamInjector {
  /**
   * Lazily created shared instance, published through volatile and double-checked locking in
   * getInstance.
   */
  private static volatile HttpContextParamInjector httpContextParamInjector = null;

  /**
   * get HttpContextParamInjector Instance
   *
   * @return HttpContextParamInjector Instance
   */
  public static HttpContextParamInjector getInstance() {
    if (httpContextParamInjector == null) {
      synchronized (HttpContextParamInjector.class) {
        if (httpContextParamInjector == null) {
          httpContextParamInjector = new HttpContextParamInjector();
        }
      }
    }
    return httpContextParamInjector;
  }

  @Override
  public Object inject(Class<?> clazz, Type type, RestMethodItem restMethod, String argument,
      HttpContext context, RestRegisterItem root, HttpServletResponse res,
      Map<String, Object> defaultValueMap) throws ServiceException {
    // Every argument except context is ignored, which is why ArgumentsParser passes null for all
    // of them.
    return context;
  }
}
