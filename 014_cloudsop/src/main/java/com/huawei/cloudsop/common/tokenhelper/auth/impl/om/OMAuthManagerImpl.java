/*
 * Auth manager for OM tokens. Each constructor hands its configuration sources to
 * AbstractAuthManager and then wires the token checker, the OM access checker and the token
 * manager. setCustomerAuthEntity copies identity fields from a validated token into the header map
 * of the outgoing entity, choosing the tenant id by SaaS mode.
 */
package com.huawei.cloudsop.common.tokenhelper.auth.impl.om;

import com.huawei.cloudsop.common.tokenhelper.auth.impl.AbstractAuthManager;
import com.huawei.cloudsop.common.tokenhelper.auth.impl.TokenCheckerImpl;
import com.huawei.cloudsop.common.tokenhelper.exception.AuthServiceException;
import com.huawei.cloudsop.common.tokenhelper.model.AbstracAuthConfigurations;
import com.huawei.cloudsop.common.tokenhelper.model.AuthConfigurations;
import com.huawei.cloudsop.common.tokenhelper.model.CustomizedAuthEntity;
import com.huawei.cloudsop.common.tokenhelper.token.OMToken;
import com.huawei.cloudsop.common.tokenhelper.token.TokenMapObj;
import com.huawei.cloudsop.common.tokenhelper.token.impl.om.OMTokenManagerImpl;
import com.huawei.cloudsop.common.tokenhelper.util.env.SysEnvironment;
import com.huawei.cloudsop.common.tokenhelper.util.validate.ValidateUtil;

import java.io.BufferedReader;

import org.apache.commons.lang3.StringUtils;

public class OMAuthManagerImpl extends AbstractAuthManager {
  public OMAuthManagerImpl(BufferedReader rightReader, BufferedReader policyReader, String signCertPath, String caCertPath) {
    super(rightReader, policyReader, signCertPath, caCertPath);
    // initCheckers runs only after super(...) has returned, so the inherited certFileHolder it
    // reads has been set up by the base constructor by then.
    initCheckers();
  }

  public OMAuthManagerImpl(String rightPath, String policyPath, String signCertPath, String caCertPath) {
    super(rightPath, policyPath, signCertPath, caCertPath);
    initCheckers();
  }

  public OMAuthManagerImpl(String authPath, String signCertPath, String caCertPath) {
    super(authPath, signCertPath, caCertPath);
    initCheckers();
  }

  @Override
  protected AbstracAuthConfigurations getAbstracAuthConfigurations() {
    // The OM manager uses the shared AuthConfigurations instance rather than building its own
    // configuration.
    return AuthConfigurations.getInstance();
  }

  private void initCheckers() {
    tokenChecker = new TokenCheckerImpl();
    acessChecker = new OMAccessCheckerImpl();
    tokenManager = new OMTokenManagerImpl(certFileHolder);
  }

  @Override
  public void setCustomerAuthEntity(CustomizedAuthEntity authEntity, TokenMapObj tokenMap)
      throws AuthServiceException {
    // userId and userName are required and are checked before being copied; orgName and orgId are
    // checked only in the SaaS branch below.
    String userID = tokenMap.getUserID();
    ValidateUtil.assertNotNull(userID, "userId");
    authEntity.setCustomerHeaderMap("userId", userID);
    String userName = tokenMap.getUserName();
    ValidateUtil.assertNotNull(userName, "userName");
    authEntity.setCustomerHeaderMap("userName", userName);
    // For any OMToken, orgName and orgId are copied here without a null check, in SaaS mode or
    // not.
    if (tokenMap instanceof OMToken) {
      String orgName = ((OMToken) tokenMap).getOrgName();
      authEntity.setCustomerHeaderMap("orgName", orgName);
      String orgId = ((OMToken) tokenMap).getOrgId();
      authEntity.setCustomerHeaderMap("orgId", orgId);
    }

    // Example: in SaaS mode with an OMToken whose orgId is "o1", tenantId is "o1". Otherwise
    // tenantId is the user id, and domainName carries the user name.
    if (SysEnvironment.isEnableSaaS()
        && tokenMap instanceof OMToken) {
      String orgName = ((OMToken) tokenMap).getOrgName();
      ValidateUtil.assertNotNull(orgName, "orgName");
      // tenantId
      String orgId = ((OMToken) tokenMap).getOrgId();
      ValidateUtil.assertNotNull(orgId, "orgId");
      authEntity.setCustomerHeaderMap("tenantId", orgId);
    } else {
      authEntity.setCustomerHeaderMap("domainName", userName);
      authEntity.setCustomerHeaderMap("tenantId", userID);
    }

    String projectId = tokenMap.getProjectId();
    // projectId is added only when it is non-empty, so unscoped tokens send no projectId header.
    if (StringUtils.isNotEmpty(projectId)) {
      authEntity.setCustomerHeaderMap("projectId", projectId);
    }
  }
}
