/*
 * Single process-wide instance, created when the class loads, whose init calls fill one shared
 * trie.
 */
package com.huawei.cloudsop.common.tokenhelper.model;

public final class AuthConfigurations extends AbstracAuthConfigurations {

    private static final AuthConfigurations UNIQUE_INSTANCE = new AuthConfigurations();

    private AuthConfigurations() {

    }

    public static AuthConfigurations getInstance() {
        return UNIQUE_INSTANCE;
    }

}
