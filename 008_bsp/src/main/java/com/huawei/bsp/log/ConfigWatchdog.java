/*
 * Daemon thread that polls every delay milliseconds and reapplies log settings through the
 * Config4Log4j singleton. Each check first reads trace_config.properties in the share directory.
 * While that file is younger than its period, its trace_level overrides the prefix loggers' level.
 * Otherwise the override is cleared; log4j2.xml under APP_ROOT is reloaded when its modification
 * time changes, or the built-in default is loaded once while it is missing. The constructor runs
 * one check before the thread starts, and the loop ends only when a SecurityException sets
 * interrupted.
 */
package com.huawei.bsp.log;

import com.huawei.bsp.util.FilePropertyUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.slf4j.LoggerFactory;

/**
 * 日志配置动态加载类
 *
 */
public class ConfigWatchdog extends Thread {
    /**
     * 每30秒检查一次文件变化
     */
    private static final long DEFAULT_DELAY = 30000;
    /**
     * 默认一天（24小时）的动态加载配置总时长，单位为毫秒
     */
    private static final long DEFAULT_PERIOD = 86400000L;
    /**
     * 最大动态加载时长为一周，单位为毫秒
     */
    private static final long PERIOD_MAX_LIMIT = 604800000L;

    private static final String APP_ROOT = System.getenv("APP_ROOT");
    private static final String APP_SHARE_DIR = System.getenv("_APP_SHARE_DIR");
    /**
     * Shared by all instances; its modification time decides whether the level override is active.
     */
    private static File traceConfigFile = new File(APP_SHARE_DIR, "trace_config.properties");
    private static final List<String> LEVEL_SET =
            Arrays.asList("OFF", "FATAL", "ERROR", "WARN", "INFO", "DEBUG", "TRACE", "ALL");

    private static final org.slf4j.Logger LOGGER = LoggerFactory.getLogger(ConfigWatchdog.class);

    /**
     * Read before every sleep, so setDelay takes effect from the next poll.
     */
    private long delay = DEFAULT_DELAY;
    private File file;
    /**
     * Last applied XML timestamp; zeroed when an override is applied so the XML is reloaded once
     * the override ends.
     */
    private long lastModify = 0;
    /**
     * Makes the default configuration load only once per absence of the XML; cleared after the
     * file reappears and loads.
     */
    private boolean warnedAlready = false;
    private boolean interrupted = false;

    private String traceLevel;
    private long periodTime = DEFAULT_PERIOD;
    /**
     * Timestamp of the last applied trace file; left unchanged after a failed or out-of-window
     * load, so that file is re-read on every poll.
     */
    private long traceLastModify = 0;

    /**
     * @param filename log4j2.xml相对APP_ROOT的路径，若为空则使用默认路径
     */
    public ConfigWatchdog(String filename) {
        super(ConfigWatchdog.class.getSimpleName());
        // Path is relative to APP_ROOT, e.g. "conf/x.xml" resolves to APP_ROOT/conf/x.xml.
        if (null == filename || filename.isEmpty()) {
            file = new File(APP_ROOT, "etc/log4j/log4j2.xml");
        } else {
            file = new File(APP_ROOT, filename);
        }
        setDaemon(true);
        // First check runs synchronously so configuration is in place before start is called.
        checkAndConfigure();
        setName(ConfigWatchdog.class.getSimpleName());
    }

    /**
     * 设置动态加载间隔时间
     *
     * @param delay delay in ms.
     */
    public void setDelay(long delay) {
        this.delay = delay;
    }

    private void doOnChange() {
        // 实现动态加载重新配置类
        Config4Log4j.getInstance().updateConfig(file);
    }

    /**
     * 加载trace_config.properties配置文件，解析并赋值给全局变量
     * 包含日志级别设置，日志级别调整的生效时间（minutes）
     */
    private boolean loadTraceConfig() {
        // reset period time default value
        periodTime = DEFAULT_PERIOD;
        // periodTime was reset just above, so a file without "period" gets 24 hours.
        if (traceConfigFile.exists()) {
            try (InputStream input = new FileInputStream(traceConfigFile)) {
                Properties prop = new Properties();
                prop.load(input);

                // check trace level, must be OFF|FATAL|ERROR|WARN|INFO|DEBUG|TRACE|ALL
                traceLevel = prop.getProperty("trace_level");
                // Case-insensitive check: "debug" is accepted and later upper-cased.
                if (null == traceLevel || traceLevel.isEmpty() || !LEVEL_SET.contains(traceLevel.toUpperCase(Locale.ENGLISH))) {
                    LOGGER.debug("trace_level must be OFF|FATAL|ERROR|WARN|INFO|DEBUG|TRACE|ALL; {}", "use app default log4j.xml");
                    return false;
                }

                String periodStr = prop.getProperty("period");
                if (null != periodStr && !periodStr.isEmpty()) {
                    // period unit in minutes, maximum value is one week
                    periodTime = Long.parseLong(periodStr) * 60L * 1000L;
                    // period=60 gives 3,600,000 ms; period=20000 gives 1,200,000,000 ms, above
                    // 604,800,000, so it is capped to one week.
                    if (periodTime > PERIOD_MAX_LIMIT) {
                        LOGGER.debug("period time is larger than one week, set to one week");
                        periodTime = PERIOD_MAX_LIMIT;
                    }
                }
            } catch (FileNotFoundException e) {
                LOGGER.error("{} is not exist, use app default log4j.xml", traceConfigFile.getName());
                return false;
            } catch (IOException e) {
                LOGGER.error("load {} occur IOException, use app default log4j.xml", traceConfigFile.getName());
                return false;
            } catch (NumberFormatException e) {
                LOGGER.error("period in {} is not a number, use app default log4j.xml", traceConfigFile.getName());
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    private void checkAndConfigure() {
        boolean fileExists;
        LOGGER.debug("log conf check file and set");
        // modify trace config
        if (modifyLogByTraceConfig()) {
            // Override is active, so XML change detection is skipped for this check.
            return;
        }
        // modify file change
        Config4Log4j.getInstance().setLogLevel(null);
        // SecurityException from exists stops the run loop.
        try {
            fileExists = file.exists();
        } catch (SecurityException securityEx) {
            interrupted = true;
            return;
        }
        if (fileExists) {
            long latestModify = FilePropertyUtil.getFilelastModifiedTime(file);
            // Any timestamp difference, forward or backward, triggers a reload.
            if (latestModify != lastModify) {
                lastModify = latestModify;
                doOnChange();
                warnedAlready = false;
            }
        } else {
            if (!warnedAlready) {
                Config4Log4j.getInstance().updateDefConfig();
                warnedAlready = true;
            }
        }
    }

    /**
     * 更改日志配置，优先使用trace配置文件
     *
     * @return true 日志级别由trace配置控制 false 未使用trace配置
     */
    private boolean modifyLogByTraceConfig() {
        if (traceConfigFile.exists()) {
            long latestModify = FilePropertyUtil.getFilelastModifiedTime(traceConfigFile);
            long currentTime = System.currentTimeMillis();
            // Age of the trace file; modified 10 minutes ago gives 600,000 ms, within the default
            // 86,400,000 ms period.
            long timeDiff = Math.subtractExact(currentTime, latestModify);
            boolean isLoadSuccess = true;
            // Only a changed file is parsed; an unchanged one is judged against periodTime from
            // its last parse.
            if (latestModify != traceLastModify) {
                isLoadSuccess = loadTraceConfig();
                // timeDiff > 0 rejects a file stamped now or in the future.
                if (isLoadSuccess && timeDiff > 0 && timeDiff <= periodTime) {
                    traceLastModify = latestModify;
                    lastModify = 0;
                    Config4Log4j.getInstance().setLogLevel(traceLevel.toUpperCase(Locale.ENGLISH));
                    LOGGER.debug("log conf set level to: {}", traceLevel);
                    // Same reload path as an XML change, now with the level set; the default is
                    // used when the XML is missing.
                    if (file.exists()) {
                        doOnChange();
                    } else {
                        Config4Log4j.getInstance().updateDefConfig();
                    }
                    return true;
                }
            }

            // trace config still within period
            if (isLoadSuccess && timeDiff > 0 && timeDiff <= periodTime) {
                // Unchanged file still in its window: keep the override without reloading.
                return true;
            } else if (timeDiff > periodTime) {
                // mark trace file for deletion on exit, log will be set back to log4j.xml
                traceConfigFile.deleteOnExit();
                LOGGER.info("period expired, delet trace_config file");
            }
        }
        // False lets checkAndConfigure clear the level, and since lastModify was zeroed the XML
        // reloads on that same check; an expired file is only marked for deletion at JVM exit.
        return false;
    }

    @Override
    public void run() {
        while (!interrupted) {
            try {
                // Sleeps first because the constructor already ran the initial check.
                Thread.sleep(delay);
            } catch (InterruptedException ex) {
                // An interruption is only logged; the loop continues until the interrupted flag is
                // set.
                LOGGER.error("Thread sleep InterruptedException : ", ex);
            }
            checkAndConfigure();
        }
    }
}
