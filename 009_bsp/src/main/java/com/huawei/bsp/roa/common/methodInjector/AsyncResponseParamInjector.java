/*
 * Supplies the argument for AsyncResponse parameters of asynchronous REST methods. Each inject
 * call creates a new response bound to the current servlet request and response, using the timeout
 * stored on the method item. It then attaches the context, method item and register item, so the
 * response carries everything about the call it belongs to.
 */
package com.huawei.bsp.roa.common.methodInjector;

import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.async.impl.AsyncHttpRequestHandler;
import com.huawei.bsp.roa.async.impl.AsyncResponseImpl;
import com.huawei.bsp.roa.common.HttpContext;
import com.huawei.bsp.roa.common.RestMethodItem;
import com.huawei.bsp.roa.common.RestRegisterItem;

import java.lang.reflect.Type;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * rest asynchronous method parameter injector
 */
public class AsyncResponseParamInjector implements ParamInjector {
  /**
   * Lazily created shared instance; volatile makes the double-checked locking in getInstance
   * publish a fully built object to other threads.
   */
  private static volatile AsyncResponseParamInjector asyncResponseParamInjector = null;

  /**
   * get AsyncResponseParamInjector Instance
   *
   * @return AsyncResponseParamInjector
   */
  public static AsyncResponseParamInjector getInstance() {
    if (asyncResponseParamInjector == null) {
      synchronized (AsyncResponseParamInjector.class) {
        if (asyncResponseParamInjector == null) {
          asyncResponseParamInjector = new AsyncResponseParamInjector();
        }
      }
    }
    return asyncResponseParamInjector;
  }

  @Override
  public Object inject(Class<?> clazz, Type type, RestMethodItem restMethod, String argument,
      HttpContext context, RestRegisterItem root, HttpServletResponse res,
      Map<String, Object> defaultValueMap) throws ServiceException {
    // Only context, restMethod, root and res are used; the cast requires createAsyncResponse to
    // return an AsyncResponseImpl.
    AsyncResponseImpl asyncResponse =
        (AsyncResponseImpl) AsyncHttpRequestHandler.createAsyncResponse(
                context.getHttpServletRequest(), res, restMethod.getAsyncTimeoutValue());
    asyncResponse.setHttpContext(context);
    asyncResponse.setMethodItem(restMethod);
    asyncResponse.setRegisterItem(root);
    return asyncResponse;
  }
}
