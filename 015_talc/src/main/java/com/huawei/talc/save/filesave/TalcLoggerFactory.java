/*
 * Builds a Log4j 2 configuration in code when the class is first initialised and merges it into
 * the running logger context. Three rolling-file appenders are set up: "talc", "metrics" and
 * "cbblog". Each rolls over on size and carries a nested "TalcCustom" component, with paths and
 * limits taken from FileSaveHelper and TalcConfigure. Three loggers route to them:
 * "com.huawei.talc" at ERROR, "com.huawei.sla" at ERROR and "com.huawei.cbblog" at WARN. Because
 * getLogger is static, its first call runs this setup before any logger is returned.
 */
package com.huawei.talc.save.filesave;

import com.huawei.talc.config.TalcConfigure;

import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.builder.api.AppenderComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.api.LayoutComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.LoggerComponentBuilder;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;

public class TalcLoggerFactory {

    static {
        ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();
        // Registers this package for plugin lookup so that the "TalcCustom" component named in the
        // rollover strategies can be resolved.
        builder.setPackages("com.huawei.talc.save.filesave");

        //是一个Appender的RollingFile，并且自定义PatternLayout
        AppenderComponentBuilder talcRollingFile = builder.newAppender("talc", "RollingFile");
        // The active file is named by FileSaveHelper from the bare file name; rolled files take
        // the filePattern name instead.
        talcRollingFile.addAttribute("fileName", FileSaveHelper.getInstance().getTalcmonLogFilePath("talc.dat"));
        //通过TriggeringPolicy检查回滚 如果文件大小超过配置值(默认10MB)，新文件保存在 filePattern定义的路径上
        talcRollingFile.addAttribute("filePattern",
                FileSaveHelper.getInstance().getTalcPatternName("talc") + "_%d{yyyyMMddHHmmss}.dat");
        // Owner read/write and group read is the default when the "talc_perm_key" property is
        // absent; all three appenders read the same key.
        talcRollingFile.addAttribute("filePermissions",
                TalcConfigure.getInstance().getProprty("talc_perm_key", "rw-r-----"));
        LayoutComponentBuilder talcPatternLayout = builder.newLayout("PatternLayout");
        // Writes only the message and a line break, with no timestamp, level or logger name, so
        // each record is the raw message text.
        talcPatternLayout.addAttribute("pattern", "%m%n");
        talcRollingFile.addComponent(talcPatternLayout);
        ComponentBuilder talcTriggeringPolicy = builder.newComponent("SizeBasedTriggeringPolicy");
        // Log4j parses this size string, for example "10MB", the default when "max_file_size" is
        // unset; all three appenders share the key.
        talcTriggeringPolicy.addAttribute("size", TalcConfigure.getInstance().getProprty("max_file_size", "10MB"));
        talcRollingFile.addComponent(talcTriggeringPolicy);
        ComponentBuilder talcRolloverStrategy = builder.newComponent("DefaultRolloverStrategy");
        // The nested component receives the log directory, a maximum count ("max_file_count",
        // default "15"), the base file name and the ".dat" suffix, so it works on this appender's
        // files only.
        ComponentBuilder talcDelete = builder.newComponent("TalcCustom");
        talcDelete.addAttribute("basePath", FileSaveHelper.getInstance().getTalcmonLogDir());
        talcDelete.addAttribute("max", TalcConfigure.getInstance().getProprty("max_file_count", "15"));
        talcDelete.addAttribute("fileName", FileSaveHelper.getInstance().getTalcFileName("talc"));
        talcDelete.addAttribute("filePostfix", ".dat");
        talcRolloverStrategy.addComponent(talcDelete);
        talcRollingFile.addComponent(talcRolloverStrategy);
        builder.add(talcRollingFile);

        //是一个Appender的RollingFile，并且自定义PatternLayout
        AppenderComponentBuilder metricsRollingFile = builder.newAppender("metrics", "RollingFile");
        metricsRollingFile
                .addAttribute("fileName", FileSaveHelper.getInstance().getTalcmonLogFilePath("metrics.dat"));
        //通过TriggeringPolicy检查回滚 如果文件大小超过配置值(默认10MB)，新文件保存在 filePattern定义的路径上
        metricsRollingFile.addAttribute("filePattern",
                FileSaveHelper.getInstance().getTalcPatternName("metrics") + "_%d{yyyyMMddHHmmss}.dat");
        metricsRollingFile.addAttribute("filePermissions",
                TalcConfigure.getInstance().getProprty("talc_perm_key", "rw-r-----"));
        LayoutComponentBuilder metricsPatternLayout = builder.newLayout("PatternLayout");
        metricsPatternLayout.addAttribute("pattern", "%m%n");
        metricsRollingFile.addComponent(metricsPatternLayout);
        ComponentBuilder metricsTriggeringPolicy = builder.newComponent("SizeBasedTriggeringPolicy");
        metricsTriggeringPolicy
                .addAttribute("size", TalcConfigure.getInstance().getProprty("max_file_size", "10MB"));
        metricsRollingFile.addComponent(metricsTriggeringPolicy);
        ComponentBuilder metricsRolloverStrategy = builder.newComponent("DefaultRolloverStrategy");
        ComponentBuilder metricsDelete = builder.newComponent("TalcCustom");
        metricsDelete.addAttribute("basePath", FileSaveHelper.getInstance().getTalcmonLogDir());
        metricsDelete.addAttribute("max", TalcConfigure.getInstance().getProprty("max_file_count", "15"));
        metricsDelete.addAttribute("fileName", FileSaveHelper.getInstance().getTalcFileName("metrics"));
        metricsDelete.addAttribute("filePostfix", ".dat");
        metricsRolloverStrategy.addComponent(metricsDelete);
        metricsRollingFile.addComponent(metricsRolloverStrategy);
        builder.add(metricsRollingFile);

        //是一个Appender的RollingFile，并且自定义PatternLayout
        AppenderComponentBuilder cbbRollingFile = builder.newAppender("cbblog", "RollingFile");
        cbbRollingFile
                .addAttribute("fileName", FileSaveHelper.getInstance().getTalcmonLogFilePath("cbb.log"));
        //通过TriggeringPolicy检查回滚 如果文件大小超过配置值(默认10MB)，新文件保存在 filePattern定义的路径上
        cbbRollingFile.addAttribute("filePattern",
                FileSaveHelper.getInstance().getTalcPatternName("cbb") + "_%d{yyyyMMddHHmmss}.log");
        cbbRollingFile.addAttribute("filePermissions",
                TalcConfigure.getInstance().getProprty("talc_perm_key", "rw-r-----"));
        LayoutComponentBuilder cbbPatternLayout = builder.newLayout("PatternLayout");
        // Unlike the two data appenders, this human-readable log prefixes each message with
        // timestamp, thread, level, logger name, method and line.
        cbbPatternLayout.addAttribute("pattern", "[%d{yyyy-MM-dd HH:mm:ss,SSS}] [%t] [%p] [%c] (%M:%L)- %m%n");
        cbbRollingFile.addComponent(cbbPatternLayout);
        ComponentBuilder cbbTriggeringPolicy = builder.newComponent("SizeBasedTriggeringPolicy");
        cbbTriggeringPolicy
                .addAttribute("size", TalcConfigure.getInstance().getProprty("max_file_size", "10MB"));
        cbbRollingFile.addComponent(cbbTriggeringPolicy);
        ComponentBuilder cbbRolloverStrategy = builder.newComponent("DefaultRolloverStrategy");
        ComponentBuilder cbbDelete = builder.newComponent("TalcCustom");
        cbbDelete.addAttribute("basePath", FileSaveHelper.getInstance().getTalcmonLogDir());
        cbbDelete.addAttribute("max", TalcConfigure.getInstance().getProprty("max_file_count", "15"));
        cbbDelete.addAttribute("fileName", FileSaveHelper.getInstance().getTalcFileName("cbb"));
        // The suffix matches the ".log" extension in this appender's fileName and filePattern, not
        // ".dat".
        cbbDelete.addAttribute("filePostfix", ".log");
        cbbRolloverStrategy.addComponent(cbbDelete);
        cbbRollingFile.addComponent(cbbRolloverStrategy);
        builder.add(cbbRollingFile);

        // Additivity is turned off on each logger so its events go only to its own appender and
        // not also to those of parent loggers such as the root.
        LoggerComponentBuilder talcLogger = builder.newLogger("com.huawei.talc", Level.ERROR);
        talcLogger.add(builder.newAppenderRef("talc"));
        talcLogger.addAttribute("additivity", false);
        builder.add(talcLogger);

        LoggerComponentBuilder metricsLogger = builder.newLogger("com.huawei.sla", Level.ERROR);
        metricsLogger.add(builder.newAppenderRef("metrics"));
        metricsLogger.addAttribute("additivity", false);
        builder.add(metricsLogger);

        LoggerComponentBuilder cbbLogger = builder.newLogger("com.huawei.cbblog", Level.WARN);
        cbbLogger.add(builder.newAppenderRef("cbblog"));
        cbbLogger.addAttribute("additivity", false);
        builder.add(cbbLogger);

        // The cast assumes the log4j-core implementation is in use; with another Log4j API
        // provider it fails with ClassCastException during class initialisation.
        LoggerContext context = (LoggerContext) LogManager.getContext(false);

        Configuration config = context.getConfiguration();
        // Only the appenders and logger configs are taken from the built configuration; they are
        // copied into the live configuration below, replacing nothing else there.
        BuiltConfiguration configuration = builder.build();
        Map<String, Appender> appenderMap = configuration.getAppenders();

        for (Appender appender : appenderMap.values()) {
            // Appenders taken from the built configuration are started by hand before registration
            // so they are ready once loggers point at them.
            appender.start();
            config.addAppender(appender);
        }
        Map<String, LoggerConfig> loggerConfigMap = configuration.getLoggers();
        for (Map.Entry<String, LoggerConfig> loggerConfigEntry : loggerConfigMap.entrySet()) {
            // Logger configs are added under their names, so a later addLogger for the same name
            // would be a separate change to the live configuration.
            config.addLogger(loggerConfigEntry.getKey(), loggerConfigEntry.getValue());
        }
        // Tells loggers that already exist to pick up the new logger configs; without it they
        // would keep their previous settings.
        context.updateLoggers();
    }

    public static Logger getLogger(String clazz) {
        // Returns the logger by name; a name under "com.huawei.talc", "com.huawei.sla" or
        // "com.huawei.cbblog" inherits that prefix's level and appender.
        return LogManager.getLogger(clazz);
    }

    public static Logger getLogger(Class<?> clazz) {
        // Uses the fully qualified class name, so a class in package com.huawei.talc.x logs
        // through the "talc" appender at ERROR.
        return getLogger(clazz.getName());
    }
}
