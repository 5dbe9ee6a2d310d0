/*
 * Turns a RestfulResponse into its body text, treating any status from 200 to 299 as success and
 * anything else as a ServiceException.
 */
package com.huawei.cloudsop.common.tokenhelper.util.rpc;

import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.util.restclient.RestfulResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ResponseUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(ResponseUtils.class);

    private ResponseUtils() {
        
    }
    
    public static String transferResponse(RestfulResponse restRes) throws ServiceException {
        return getResult(restRes);
    }

    public static String transferResponseBySoClient(RestfulResponse restRes) throws ServiceException {
        return getResult(restRes);
    }

    /**
     * Both public methods end here. For example, status 204 returns the body, while 403 logs the
     * status and throws with the body as the exception message.
     */
    private static String getResult(RestfulResponse restRes) throws ServiceException {
        int httpStatus = restRes.getStatus();
        if (httpStatus >= 200 && httpStatus < 300) {
            return restRes.getResponseContent();
        }

        LOGGER.error("checkResonseAndThrowException>> status: " + restRes.getStatus());
        throw new ServiceException(restRes.getResponseContent());
    }
}
