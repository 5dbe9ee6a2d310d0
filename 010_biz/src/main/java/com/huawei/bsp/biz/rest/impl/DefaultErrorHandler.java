/*
 * Turns a failed REST response into a ServiceException and retries the call once, but only when
 * that error is an HTTP 400 with id "ssm.token.invalid". In that case it clears the cached service
 * token, writes a fresh token into the call's first RestfulParametes argument, and re-invokes the
 * same method on the same Restful object through reflection. The retry's response is returned if
 * its status is 2xx; otherwise its parsed error is thrown.
 */
package com.huawei.bsp.biz.rest.impl;

import com.huawei.bsp.biz.rest.ErrorHandler;
import com.huawei.bsp.biz.rest.ResponseErrorParser;
import com.huawei.bsp.biz.rest.ServiceTokenHelper;
import com.huawei.bsp.biz.rest.TokenHelp;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.util.restclient.Restful;
import com.huawei.bsp.roa.util.restclient.RestfulParametes;
import com.huawei.bsp.roa.util.restclient.RestfulResponse;

import java.lang.reflect.Method;

/**
 * default error handler
 *
 */
public class DefaultErrorHandler implements ErrorHandler {
    private static final String RSP_UNAUTHORIZED_KEY = "ssm.token.invalid";

    @Override
    public Object onError(RestfulResponse rsp, Restful restful, Method method, Object[] args,
                          ServiceTokenHelper svcTkHelper) throws ServiceException, ReflectiveOperationException {
        ServiceException ex = ResponseErrorParser.parse(rsp, args);
        // Any status other than 400 is rethrown as parsed, with no retry.
        if (ex.getHttpCode() != 400) {
            throw ex;
        }
        // Only the invalid-token error is worth retrying; other 400 errors propagate.
        if (!RSP_UNAUTHORIZED_KEY.equals(ex.getId())) {
            throw ex;
        }
        // if token is invalid, then reset and retry
        if (svcTkHelper != null) {
            // Clearing first means the following resetToken gets a newly created token rather than
            // the cached one.
            svcTkHelper.clearServiceToken();
        } else {
            TokenHelp.clearToken();
        }
        // args is changed in place, so the invoke on the next line sends the updated parameters.
        resetToken(method.getParameterTypes(), args, svcTkHelper);
        // There is a single retry here, and the cast assumes the proxied method returns
        // RestfulResponse.
        RestfulResponse reResponse = (RestfulResponse) method.invoke(restful, args);
        // For example, a 204 is returned as is, while a 401 or 302 is parsed and thrown.
        if (reResponse.getStatus() >= 200 && reResponse.getStatus() < 300) {
            return reResponse;
        }
        throw ResponseErrorParser.parse(reResponse, args);
    }

    /**
     * Updates only the first argument whose declared type is RestfulParametes or a subtype; a null
     * argument there is replaced by a new instance. If no such parameter exists, args stays
     * unchanged and the retry reuses the old headers.
     */
    private void resetToken(Class<?>[] types, Object[] args, ServiceTokenHelper svcTkHelper) throws ServiceException {
        if (args == null || args.length == 0) {
            return;
        }
        for (int i = 0; i < args.length; i++) {
            if (RestfulParametes.class.isAssignableFrom(types[i])) {
                RestfulParametes param = args[i] == null ? new RestfulParametes() : (RestfulParametes) args[i];
                String token = svcTkHelper != null ? svcTkHelper.getServiceToke() : TokenHelp.createServiceToken();
                param.putHttpContextHeader("x-service-token", token);
                args[i] = param;
                return;
            }
        }
    }
}
