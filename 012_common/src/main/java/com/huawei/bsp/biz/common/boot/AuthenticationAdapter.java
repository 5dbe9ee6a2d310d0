/*
 * Checks, for each account ID, whether it is authorized for the given role list by calling a
 * platform REST endpoint with token information attached. Failed calls are retried, and it returns
 * one boolean per account in input order.
 */
package com.huawei.bsp.biz.common.boot;

import com.huawei.bsp.biz.rest.RestAdapter;
import com.huawei.bsp.biz.rest.RestfulBackendProxy;
import com.huawei.bsp.biz.rest.TokenHelp;
import com.huawei.bsp.biz.util.RetryUtil;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.util.Authentication;
import com.huawei.bsp.roa.util.restclient.RestfulParametes;
import com.huawei.bsp.roa.util.restclient.RestfulResponse;

public class AuthenticationAdapter extends Authentication {
    /**
     * Throws ServiceException when the array is null or empty or the role list is null; otherwise
     * result[i] answers for accidList[i].
     */
    public boolean[] auth(String[] accidList, String roleList) throws ServiceException {
        if (accidList != null && accidList.length != 0 && roleList != null) {
            boolean[] result = new boolean[accidList.length];
            for (int i = 0; i < accidList.length; i++) {
                String accId = accidList[i];
                String authUrl = "/rest/plat/priv/v1/operations/auth/global/" + accId + "/" + roleList;
                RestfulParametes parameters = new RestfulParametes();
                TokenHelp.setTokenInfo(parameters);
                RestfulResponse rsp = RetryUtil.retryRestWhenFail(
                    () -> new RestAdapter(RestfulBackendProxy.getRestful()).get(authUrl, parameters));
                // parseBoolean gives true only for a case-insensitive "true" body; any other
                // content, including null, gives false.
                result[i] = Boolean.parseBoolean(rsp.getResponseContent());
            }
            return result;
        } else {
            throw new ServiceException("bad param.");
        }
    }
}
