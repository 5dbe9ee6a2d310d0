/*
 * Concrete manager that reads rules from the AuthConfigurations instance and installs the default
 * token checker, access checker and token manager after the base constructor has built the
 * certificate holder.
 */
package com.huawei.cloudsop.common.tokenhelper.auth.impl;

import com.huawei.cloudsop.common.tokenhelper.model.AbstracAuthConfigurations;
import com.huawei.cloudsop.common.tokenhelper.model.AuthConfigurations;
import com.huawei.cloudsop.common.tokenhelper.token.impl.TokenManagerImpl;

import java.io.BufferedReader;

public class AuthManagerImpl extends AbstractAuthManager {


    public AuthManagerImpl(BufferedReader privilegeCfgReader, BufferedReader matchCfgReader, String signCertPath,
            String caCertPath){
        super(privilegeCfgReader, matchCfgReader, signCertPath, caCertPath);
        initCheckers();
    }

    public AuthManagerImpl(String privilegeFilePath, String matchFilePath, String signCertPath, String caCertPath){
        super(privilegeFilePath, matchFilePath, signCertPath, caCertPath);
        initCheckers();
    }

    @Override
    protected AbstracAuthConfigurations getAbstracAuthConfigurations() {
        return AuthConfigurations.getInstance();
    }

    /**
     * Must run after super, because TokenManagerImpl receives the certFileHolder that the base
     * constructor has just built.
     */
    private void initCheckers() {
        this.tokenChecker = new TokenCheckerImpl();
        this.acessChecker = new AccessCheckerImpl();
        this.tokenManager = new TokenManagerImpl(certFileHolder);
    }


}
