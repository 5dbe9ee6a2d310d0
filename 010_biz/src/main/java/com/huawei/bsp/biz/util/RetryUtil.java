/*
 * Repeats a caller-supplied REST call until it returns a 2xx status, with at most three attempts;
 * callers wrap the request in an Action.
 */
package com.huawei.bsp.biz.util;

import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.util.restclient.RestfulResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetryUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(RetryUtil.class);

    private static final int RETRY_TIME = 2;

    public static RestfulResponse retryRestWhenFail(Action<RestfulResponse> action) throws ServiceException {
        RestfulResponse response = new RestfulResponse();
        // With RETRY_TIME 2 the counter runs 0, 1, 2: one first attempt plus two retries, each
        // started at once with no delay.
        for (int retryTimes = 0; retryTimes <= RETRY_TIME; retryTimes++) {
            if (retryTimes > 0) {
                LOGGER.warn("Request fail, try again! Retry times: {}", retryTimes);
            }
            try {
                response = action.doAction();
                if (response != null && isHttpSuccess(response.getStatus())) {
                    return response;
                }
                // On the last attempt a non-2xx or null response is returned as is; a
                // ServiceException there is rethrown, while earlier ones are dropped and the call
                // retried.
                if (retryTimes == RETRY_TIME) {
                    return response;
                }
            } catch (ServiceException exception) {
                if (retryTimes == RETRY_TIME) {
                    throw exception;
                }
            }
        }
        return response;
    }

    private static boolean isHttpSuccess(int code) {
        return 200 <= code && code < 300;
    }

    public interface Action<R> {
        R doAction() throws ServiceException;
    }
}
