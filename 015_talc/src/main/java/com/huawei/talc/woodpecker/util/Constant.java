package com.huawei.talc.woodpecker.util;

import com.huawei.bsp.deploy.util.SystemEnvVariablesImpl;

/**
 * woodpecker constants
 */
public final class Constant {
    /**
     * environment of the process: app name, node id, process name
     */
    public static final SystemEnvVariablesImpl SYSTEM_ENV_VAR_IMPL = new SystemEnvVariablesImpl();

    private Constant() {
    }
}
