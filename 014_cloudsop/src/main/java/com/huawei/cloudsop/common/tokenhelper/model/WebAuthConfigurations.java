/*
 * Holds the single shared web auth configuration. It is created eagerly when the class loads, and
 * the private constructor leaves getInstance as the only way to reach it.
 */
package com.huawei.cloudsop.common.tokenhelper.model;

public final class WebAuthConfigurations extends AbstracAuthConfigurations {
    private static final WebAuthConfigurations UNIQUE_INSTANCE = new WebAuthConfigurations();

    private WebAuthConfigurations() {
        // nothing to do.
    }

    public static WebAuthConfigurations getInstance() {
        return UNIQUE_INSTANCE;
    }
}
