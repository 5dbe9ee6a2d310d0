/*
 * Sets up the shared auth manager for SIA tokens. Each constructor lets the parent load rights,
 * policies and certificate paths, then installs a token checker, the SIA access checker and an SIA
 * token manager built on certFileHolder. The class uses the shared AuthConfigurations instance as
 * its configuration source. It also adds the token's source name as the "service" customer header.
 */
package com.huawei.cloudsop.common.tokenhelper.auth.impl.sia;

import com.huawei.cloudsop.common.tokenhelper.auth.impl.AbstractAuthManager;
import com.huawei.cloudsop.common.tokenhelper.auth.impl.TokenCheckerImpl;
import com.huawei.cloudsop.common.tokenhelper.exception.AuthServiceException;
import com.huawei.cloudsop.common.tokenhelper.model.AbstracAuthConfigurations;
import com.huawei.cloudsop.common.tokenhelper.model.AuthConfigurations;
import com.huawei.cloudsop.common.tokenhelper.model.CustomizedAuthEntity;
import com.huawei.cloudsop.common.tokenhelper.token.TokenMapObj;
import com.huawei.cloudsop.common.tokenhelper.token.impl.sia.SIATokenManagerImpl;
import com.huawei.cloudsop.common.tokenhelper.util.validate.ValidateUtil;

import java.io.BufferedReader;

/**
 * sia auth manager
 *
 */
public class SIAAuthManagerImpl extends AbstractAuthManager {

    public SIAAuthManagerImpl(BufferedReader rightReader, BufferedReader policyReader, 
            String signCertPath, String caCertPath) {
        super(rightReader, policyReader, signCertPath, caCertPath);
        // initCheckers runs only after the parent constructor has finished, so the certFileHolder
        // it hands to the token manager is whatever that constructor left in the field.
        initCheckers();
    }
    
    public SIAAuthManagerImpl(String rightPath, String policyPath, String signCertPath, String caCertPath) {
        super(rightPath, policyPath, signCertPath, caCertPath);
        initCheckers();
    }
    
    public SIAAuthManagerImpl(String authPath, String signCertPath, String caCertPath) {
        super(authPath, signCertPath, caCertPath);
        initCheckers();
    }
    
    @Override
    protected AbstracAuthConfigurations getAbstracAuthConfigurations() {
        return AuthConfigurations.getInstance();
    }
    
    @Override
    protected void setCustomerAuthEntity(CustomizedAuthEntity authEntity, TokenMapObj tokenMap) throws AuthServiceException {
        // The header carries the token's source name, not its target name; a null source goes
        // through assertNotNull before any header is set.
        String service = tokenMap.getSourceName();
        ValidateUtil.assertNotNull(service, "service");
        authEntity.setCustomerHeaderMap("service", service);
    }
    
    private void initCheckers() {
        this.tokenChecker = new TokenCheckerImpl();
        this.acessChecker = new SIAAccessCheckerImpl();
        this.tokenManager = new SIATokenManagerImpl(certFileHolder);
    }
}
