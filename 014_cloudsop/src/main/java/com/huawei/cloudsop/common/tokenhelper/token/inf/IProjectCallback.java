/*
 * Single-method callback that supplies a set of strings and may fail with AuthServiceException;
 * usable as a lambda.
 */
package com.huawei.cloudsop.common.tokenhelper.token.inf;

import com.huawei.cloudsop.common.tokenhelper.exception.AuthServiceException;

import java.util.Set;

@FunctionalInterface
public interface IProjectCallback {
    public Set<String> callback() throws AuthServiceException;
    
}
