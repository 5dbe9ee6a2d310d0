/*
 * Supplies the environment variable view and the list of web server configurations that deployment
 * starts from.
 */
package com.huawei.bsp.deploy.util;

import com.huawei.bsp.deploy.def.EnvConfBuilder;
import com.huawei.bsp.deploy.def.SystemEnvVariables;
import com.huawei.bsp.deploy.def.WebServerConf;

import java.util.ArrayList;
import java.util.List;

/**
 * 基础版EnvConfBuilder：有平台环境变量（APP_ROOT）时从环境变量取值，
 * 只有catalina.base时（独立Tomcat）按catalina.base推导目录。
 */
public class BaseEnvConfBuilder implements EnvConfBuilder {
    @Override
    public SystemEnvVariables buildSysEnvVariables() {
        // The fake variables are chosen only when APP_ROOT is absent and catalina.base is set;
        // every other case, including neither being set, gets SystemEnvVariablesImpl.
        if (SystemUtil.getenv("APP_ROOT") == null && System.getProperty("catalina.base") != null) {
            return new SystemEnvVariablesFakeImpl();
        }
        return new SystemEnvVariablesImpl();
    }

    @Override
    public List<WebServerConf> buildWebServersConf() {
        // The returned list always holds exactly one server, configured by WebServerConfImpl.
        List<WebServerConf> confs = new ArrayList<WebServerConf>();
        confs.add(new WebServerConfImpl());
        return confs;
    }
}
