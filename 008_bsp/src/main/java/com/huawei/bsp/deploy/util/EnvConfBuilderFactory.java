/*
 * Supplies the process-wide EnvConfBuilder. The first call to getBuilderInstance picks an
 * implementation named by a system property, or the base builder when none can be loaded, and
 * every later call returns that same object.
 */
package com.huawei.bsp.deploy.util;

import com.huawei.bsp.deploy.def.EnvConfBuilder;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

public class EnvConfBuilderFactory {
    private static final String ENV_CONF_CLASSNAME = "envConfBuilder";//指出用户自定义的Builder类名。
    private static final OssLog LOGGER = OssLogFactory.getLog(EnvConfBuilderFactory.class);

    private static EnvConfBuilder envBuilder = null;//单例模式。

    /**
     * 自定义EnvConfBuilder单例模式。
     * @return
     */
    public static synchronized EnvConfBuilder getBuilderInstance() {
        // The whole method is synchronized, so the builder is created once even when several
        // threads ask at the same time.
        if (envBuilder == null) {
            envBuilder = getEnvConfBuilder();
        }
        return envBuilder;
    }

    /**
     * 获取一个EnvConfBuilder实现对象：优先使用自定义对象，如果获取不到自定义对象，则获取基础版BaseEnvConfBulider对象。
     * @return 返回一个EnvConfBuilder实现对象。
     */
    private static EnvConfBuilder getEnvConfBuilder() {
        EnvConfBuilder builder = null;
        // Reads the system property envConfBuilder; a null value skips straight to the default
        // builder.
        String customizedEnvClassName = SystemUtil.getProperty(ENV_CONF_CLASSNAME);
        if (customizedEnvClassName != null) {
            Class<?> customizedClass = null;
            try {
                LOGGER.warn("EnvConfBuilder is {}.", customizedEnvClassName);
                // 加载并初始化指定名字的类。
                customizedClass = Class.forName(customizedEnvClassName);
            } catch (ClassNotFoundException e) {
                LOGGER.error("customizedClass not founde.", e);
            }
            if (customizedClass != null) {
                try {
                    // 实例化自定义EnvConfBuilder对象。
                    builder = (EnvConfBuilder) (customizedClass.newInstance());
                } catch (InstantiationException e) {
                    LOGGER.error("", e);
                } catch (IllegalAccessException e) {
                    LOGGER.error("", e);
                }
            }
        }
        if (builder == null) {
            LOGGER.warn("use default EnvConfBuilder.");
            builder = new BaseEnvConfBuilder();
        }
        return builder;
    }
}
