package com.huawei.cloudsop.common.tokenhelper.filter.urlauthfilter;

import com.huawei.bsp.remoteservice.exception.ServiceException;

/**
 * Each result array lines up by index with the operation IDs passed in.
 */
public interface Authentication {

    /**
     * Get authentication result
     *
     * @param accidList operation IDs
     * @param roleList roles
     * @param orgId organization id
     * @return authentication result, same index to given parameter operation IDs
     * @throws ServiceException if operation failed
     */
    boolean[] auth(String[] accidList, String roleList, String orgId) throws ServiceException;

    /**
     * auth by policy
     *
     * @param userId user id
     * @param accIdIList operation IDs
     * @param orgId organization id
     * @return authentication result, same index to given parameter operation IDs
     * @throws ServiceException exception
     */
    default boolean[] authByPolicy(int userId, String[] accIdIList, String orgId) throws ServiceException {
        // Unless overridden, a null or empty list is rejected and any other list is denied in
        // full.
        if (accIdIList == null || accIdIList.length == 0) {
            throw new ServiceException("bad param.");
        }
        // auth all results to be false
        return new boolean[accIdIList.length];
    }

}
