/*
 * Enumerates three token manager kinds, each carrying a fixed lowercase string returned by
 * getValue.
 */
package com.huawei.cloudsop.common.tokenhelper.token.inf;

public enum TokenManagerType {
    OMTOKEN("omtoken"),
    IAMTOKEN("iamtoken"),
    SIATOKEN("siatoken");
    
    private final String value;
    
    TokenManagerType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
