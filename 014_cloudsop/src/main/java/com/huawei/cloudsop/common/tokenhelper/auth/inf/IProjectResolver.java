package com.huawei.cloudsop.common.tokenhelper.auth.inf;

import com.huawei.cloudsop.common.tokenhelper.exception.AuthServiceException;

import java.util.Set;

import javax.servlet.ServletRequest;

/**
 * Name: IProjectResolver <br>
 * Description: resolve projects from http request <br>
 */
public interface IProjectResolver {

    /**
     * to filter operation by project. for the same api in different project, resolve project
     * from request to check legal right
     *
     * @param request    request
     * @param apiMethods api need legal check
     * @return legal projects
     */
    Set<String> resolveProject(ServletRequest request, String apiMethods) throws AuthServiceException;
}
