package com.huawei.bsp.deploy.def;

import java.util.List;

/**
 * 运行环境配置构建器，可通过系统属性envConfBuilder指定自定义实现类。
 */
public interface EnvConfBuilder {
    SystemEnvVariables buildSysEnvVariables();

    List<WebServerConf> buildWebServersConf();
}
