/*
 * Answers whether operation IDs are permitted by calling the platform privilege REST service, with
 * each call wrapped in RetryUtil so failed requests are retried. auth checks each ID against a
 * role list with one GET per ID, while authByPolicy sends one POST with a user id and all IDs.
 * Both pass the caller's org id in the x-org-id header and return booleans in the same order as
 * the given IDs. A non-200 reply aborts the whole call with a ServiceException that carries the
 * HTTP status.
 */
package com.huawei.cloudsop.common.tokenhelper.filter.urlauthfilter;

import com.huawei.bsp.biz.util.RetryUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.util.restclient.RestfulParametes;
import com.huawei.bsp.roa.util.restclient.RestfulResponse;
import com.huawei.cloudsop.common.tokenhelper.util.rest.RestUtils;
import com.huawei.cloudsop.common.tokenhelper.util.rpc.RestHelper;

import org.apache.commons.lang3.StringUtils;

public class AuthenticationAdapter implements Authentication {
    private static final OssLog LOGGER = OssLogFactory.getLogger(AuthenticationAdapter.class);

    private static final String SYSTEM_ERROR_EXCEPTION = "framwork.remote.SystemError";

    private static final String POLICY_PERMISSION_URI = "/rest/plat/priv/v1/policy/authentication";

    /**
     * Get authentication result
     *
     * @param accidList operation IDs
     * @param roleList roles
     * @param orgId organization id
     * @return authentication result, same index to given parameter operation IDs
     * @throws ServiceException if operation failed
     */
    @Override
    public boolean[] auth(String[] accidList, final String roleList, String orgId) throws ServiceException {
        if (accidList == null || accidList.length == 0) {
            LOGGER.error("accidList is null");
            throw new ServiceException("bad param.");
        }

        int len = accidList.length;
        boolean[] result = new boolean[len];

        // An empty role list returns the new array as it stands, all false, without any remote
        // call.
        if (StringUtils.isEmpty(roleList)) {
            LOGGER.error("roleList is empty");
            return result;
        }

        for (int i = 0; i < len; i++) {
            final String accId = accidList[i];
            // For IDs a and b with roles r, this requests .../global/a/r and then .../global/b/r.
            String authUrl = "/rest/plat/priv/v1/operations/auth/global/" + accId + "/" + roleList;
            RestfulParametes parameters = new RestfulParametes();
            parameters.putHttpContextHeader("x-org-id", orgId);
            RestfulResponse rsp = RetryUtil.retryRestWhenFail(() -> RestHelper.restFul().get(authUrl, parameters));
            if (200 != rsp.getStatus()) {
                throw new ServiceException(SYSTEM_ERROR_EXCEPTION, rsp.getStatus());
            }
            // Only a body reading true, in any letter case, grants the ID; any other content reads
            // as false.
            result[i] = Boolean.parseBoolean(rsp.getResponseContent());
        }

        return result;
    }

    @Override
    public boolean[] authByPolicy(int userId, String[] accIdIList, String orgId) throws ServiceException {
        if (accIdIList == null || accIdIList.length == 0) {
            LOGGER.error("accidList is null");
            throw new ServiceException("bad param.");
        }
        RestfulParametes parameters = RestUtils.createJsonRawDataParameters(userId, accIdIList);
        parameters.putHttpContextHeader("x-org-id", orgId);
        RestfulResponse response =
                RetryUtil.retryRestWhenFail(() -> RestHelper.restFul().post(POLICY_PERMISSION_URI, parameters));
        if (200 != response.getStatus()) {
            LOGGER.error("auth fail userId: {}, httpCode: {}, content: {}", userId, response.getStatus(),
                    response.getResponseContent());
            throw new ServiceException(SYSTEM_ERROR_EXCEPTION, response.getStatus());
        }
        // A blank body denies every ID; otherwise RestUtils maps the response to an array of the
        // requested length.
        if (StringUtils.isNotBlank(response.getResponseContent())) {
            return RestUtils.getAuthResults(userId, response, accIdIList.length);
        }
        return new boolean[accIdIList.length];
    }
}
