/*
 * Loads a log4j2 XML configuration and merges its appenders and loggers into the running
 * LoggerContext, instead of installing it as a new configuration. conf4Log4j picks the log
 * directory and publishes it as the "log.dir" system property. It then tries the file under
 * APP_ROOT/etc/log4j and falls back to the classpath copy. updateConfig first removes the loggers
 * recorded from the previous merge, then merges the new file. Both paths end in appendConf, which
 * applies logLevel, when set, to the loggers whose names start with the fixed prefix.
 */
package com.huawei.bsp.log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.xml.XmlConfiguration;
import org.slf4j.LoggerFactory;

/**
 * log4j2日志读取配置类，log4j初始化、更新和增加配置都在此类中
 *
 */
public final class Config4Log4j {
    private static final org.slf4j.Logger LOGGER = LoggerFactory.getLogger(Config4Log4j.class);
    /**
     * Single shared instance: the maps and logLevel below carry state from one merge to the next
     * only because every caller goes through getInstance.
     */
    private static final Config4Log4j INSTANCE = new Config4Log4j();
    private static final String LOG4J2_XML = "log4j/log4j2.xml";
    private static final String LOG_HOME = "log.dir";
    private static final String APP_LOG_DIR = System.getenv("_APP_LOG_DIR");
    private static final String APP_ROOT = System.getenv("APP_ROOT");

    /**
     * Replaced wholesale by addAppenders on each merge and holds the appenders of the last merged
     * file only.
     */
    private Map<String, Appender> appenderMap = new HashMap<>();
    /**
     * Replaced by addLoggers on each merge; removeOldConf iterates it on the next updateConfig, so
     * only loggers from the most recent file are removed.
     */
    private Map<String, LoggerConfig> logConfigMap = new HashMap<>();
    /**
     * Upper-case level name pushed in by the watchdog; null means the levels written in the XML
     * are kept.
     */
    private String logLevel;

    private Config4Log4j() {
    }

    /**
     * 获取本类实例对象
     *
     * @return Config4Log4j instance
     */
    public static Config4Log4j getInstance() {
        return INSTANCE;
    }

    /**
     * log4j读取配置文件进行初始化，若没有配置(或者被删除)则使用内置配置重新初始化。
     *
     * @param logRootDir 若log4j2.xml中使用日志根目录，则取该对象值进行替换
     */
    public void conf4Log4j(File logRootDir) {
        // Stays APP_LOG_DIR when the directory can't be created or canonicalised, e.g. when mkdirs
        // returns false.
        String logHome = APP_LOG_DIR; // 默认使用的日志目录
        if (!logRootDir.exists()) {
            // 如果没有该目录则新创建
            boolean result = logRootDir.mkdirs();
            if (result) {
                try {
                    logHome = logRootDir.getCanonicalPath();
                } catch (IOException e) {
                    // chg the default
                    logHome = APP_LOG_DIR;
                }
            }
        } else {
            try {
                logHome = logRootDir.getCanonicalPath();
            } catch (IOException e) {
                // chg the default
                logHome = APP_LOG_DIR;
            }
        }
        // 设置log4j2.xml中日志根目录属性
        System.setProperty(LOG_HOME, logHome);
        // The property must be set before any XML is parsed so the file can refer to it; the
        // classpath default is used only when the external file is absent, unreadable or can't be
        // opened.
        if (!confWithAppLog()) {
            confWithDefLog();
        }
    }

    /**
     * 是否存在log4j2.xml文件
     *
     * @return true:log4j2.xml文件存在并且可以成功读取 false:log4j2.xml不存在
     */
    private boolean confWithAppLog() {
        File appRootDir = new File(APP_ROOT, "etc");
        File configFile = new File(appRootDir, LOG4J2_XML);
        if (!configFile.exists() || !configFile.canRead()) {
            return false;
        }
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(configFile);
            // Gets the running context so the file is merged into its current configuration rather
            // than replacing it.
            LoggerContext context = (LoggerContext) LogManager.getContext(false);
            final ConfigurationSource source = new ConfigurationSource(inputStream, configFile);
            appendConf(source, context);
        } catch (FileNotFoundException e) {
            return false;
        } finally {
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    inputStream = null;
                }
            }
        }
        // Reached once the file was opened and merged; the caller then skips the classpath
        // default.
        return true;
    }

    /**
     * 使用默认log4j2.xml配置文件
     */
    private void confWithDefLog() {
        final URL configFile;
        InputStream inputStream = null;
        try {
            // Resource from the classpath root, i.e. /etc/log4j/log4j2.xml.
            inputStream = getClass().getResourceAsStream("/etc/" + LOG4J2_XML);
            configFile = getClass().getResource("/etc/" + LOG4J2_XML);
            LoggerContext context = (LoggerContext) LogManager.getContext(false);
            final ConfigurationSource source = new ConfigurationSource(inputStream, configFile);
            appendConf(source, context);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                inputStream = null;
            }
        }
    }

    /**
     * log4j2.xml动态更新。
     *
     * @param configFile log4j2.xml配置文件对象
     */
    public void updateConfig(File configFile) {
        if (!configFile.exists() || !configFile.canRead()) {
            return;
        }
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(configFile);
            LoggerContext context = (LoggerContext) LogManager.getContext(false);
            // Old loggers are dropped before the merge so a logger deleted from the file stops
            // applying; appenders from the earlier file are not removed here.
            removeOldConf(context.getConfiguration());
            final ConfigurationSource source = new ConfigurationSource(inputStream, configFile);
            appendConf(source, context);
        } catch (FileNotFoundException e) {
            LOGGER.error("update Config failed");
        } finally {
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    inputStream = null;
                }
            }
        }
    }

    /**
     * 使用默认配置直接更新
     */
    public void updateDefConfig() {
        // Uses whatever logLevel is set at the time of the call, so the watchdog sets or clears it
        // first.
        confWithDefLog();
    }

    public String getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

    /**
     * 删除上一份配置中使用的logger
     *
     * @param configuration LOG4J中的配置对象
     */
    private void removeOldConf(Configuration configuration) {
        // Only names from the last merged file are removed; loggers defined by other means stay.
        for (String loggerName : logConfigMap.keySet()) {
            configuration.removeLogger(loggerName);
        }
    }

    /**
     * 将配置文件内容添加到LOG4J原配置中
     *
     * @param source  配置文件资源
     * @param context LOG4J配置上下文
     */
    private void appendConf(final ConfigurationSource source, LoggerContext context) {
        final XmlConfiguration xmlConfiguration = new XmlConfiguration(context, source);
        // start parses the XML and builds its appenders and loggers; getLoggers is read only after
        // this.
        xmlConfiguration.start();
        String level = getLogLevel();
        if (level != null) {
            // With level "DEBUG", every logger from the file named with the prefix, including
            // sub-package loggers, is set to DEBUG, overriding the file's own value.
            xmlConfiguration.getLoggers().forEach((loggerName, logger) -> {
                if (loggerName.startsWith("com.huawei")) {
                    // 重新设置日志级别
                    logger.setLevel(Level.toLevel(level));
                }
            });
            // Guarantees a prefix logger exists so the override applies even when the file
            // declares none; additive so its events still reach the parent loggers' appenders.
            if (!xmlConfiguration.getLoggers().containsKey("com.huawei")) {
                // 创建默认com.huawei logger
                LoggerConfig loggerConfig = new LoggerConfig();
                loggerConfig.setLevel(Level.toLevel(level));
                loggerConfig.setAdditive(true);
                xmlConfiguration.addLogger("com.huawei", loggerConfig);
            }
        }
        // Target is the context's live configuration; the parsed XmlConfiguration serves only as a
        // source of appenders and loggers.
        Configuration config = context.getConfiguration();
        // 添加配置文件中的Appender
        addAppenders(config, xmlConfiguration);
        // 添加配置文件中的Logger
        addLoggers(config, xmlConfiguration);
        // Makes existing Logger instances pick up the replaced LoggerConfigs; without it they keep
        // the old settings.
        context.updateLoggers();
    }

    private void addAppenders(Configuration targetConf, Configuration sourceConf) {
        appenderMap = sourceConf.getAppenders();
        for (Appender appender : appenderMap.values()) {
            // Started before being added so they can accept events as soon as merged loggers refer
            // to them.
            appender.start();
            targetConf.addAppender(appender);
        }
    }

    private void addLoggers(Configuration targetConf, Configuration sourceConf) {
        logConfigMap = sourceConf.getLoggers();
        Map<String, LoggerConfig> targetConfigMap = targetConf.getLoggers();
        for (Map.Entry<String, LoggerConfig> logConfigEntry : logConfigMap.entrySet()) {
            String loggerName = logConfigEntry.getKey();
            // A same-named logger in the running configuration is removed first, so the file's
            // definition replaces it.
            if (targetConfigMap.containsKey(loggerName)) {
                targetConf.removeLogger(loggerName);
            }
            targetConf.addLogger(loggerName, logConfigEntry.getValue());
        }
    }
}
