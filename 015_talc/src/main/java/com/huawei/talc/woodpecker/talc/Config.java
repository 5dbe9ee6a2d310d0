/*
 * Keeps tracker switches and feature-config timestamps in step with files on disk. Construction
 * starts a single daemon thread that calls loadConfig one minute later, then again one minute
 * after each run ends. loadConfig finds the policy properties file and rereads it only when its
 * modification time changes. It merges the file's keys into props and pushes seven on/off flags
 * into WoodpeckerTrackerFactory. loadFeatureConfig separately walks a features directory, hands a
 * file ending in trace_feature.xml to ParseFeatureConfig and records that file's timestamp in the
 * static CONFIG_MAP.
 */
package com.huawei.talc.woodpecker.talc;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.talc.woodpecker.util.FileLoadUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class Config {
    private static final String TALC_CONF_FILE = "talcmon_data_policy.cfg";
    private static final String PUB = "pub";
    private static final String FEATURE = "features";

    /**
     * Maps each feature config file path to its last seen modification time; static, so it is
     * shared by every Config instance.
     */
    private static final Map<String, Long> CONFIG_MAP = new ConcurrentHashMap<>();
    private static final OssLog LOGGER = OssLogFactory.getLogger(Config.class);
    /**
     * Created on the first loadFile call and kept across reloads, so keys from earlier reads
     * persist.
     */
    private Properties props = null;

    /**
     * Modification time of the policy file at its last load; the starting 0 makes the first
     * existing file with a nonzero timestamp load.
     */
    private long lastModify = 0;
    private ScheduledExecutorService confUpdateService =
        Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory());

    Config() {
        // No load happens at construction, so tracker flags keep their prior values until this
        // first run or a direct loadConfig call.
        confUpdateService.scheduleWithFixedDelay(new ConfUpdateThread(), 1, 1, TimeUnit.MINUTES);
    }

    /**
     * Inner, non-static class, so each run reloads the props and lastModify of the Config that
     * scheduled it.
     */
    class ConfUpdateThread implements Runnable {
        @Override
        public void run() {
            loadConfig();
        }
    }

    static class DaemonThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable);
            // A daemon thread lets the JVM exit while the scheduler is still waiting.
            thread.setDaemon(true);
            // Exceptions thrown inside a scheduled task are held in its Future and stop later
            // runs, so this handler sees only failures outside the task.
            thread.setUncaughtExceptionHandler(
                (tr, ex) -> LOGGER.error("Conf update service thread uncaught exception."));
            thread.setName("woodpecker-talcmon-task");
            return thread;
        }
    }

    /**
     * Directory lookup order is ConfFilePath, then APP_ROOT/etc/talcmon, then
     * user.dir/etc/talcmon; for example APP_ROOT=/opt/app gives
     * /opt/app/etc/talcmon/talcmon_data_policy.cfg. Returns true when the file is missing or
     * unchanged.
     */
    public boolean loadConfig() {
        String talcConfFile;
        String confDir = System.getProperty("ConfFilePath");
        if (confDir == null) {
            String appRoot = System.getProperty("APP_ROOT");
            if (appRoot == null) {
                confDir = System.getProperty("user.dir") + File.separator + "etc" + File.separator + "talcmon";
            } else {
                confDir = appRoot + File.separator + "etc" + File.separator + "talcmon";

            }
        }
        talcConfFile = FileLoadUtil.checkFilePath(confDir + File.separator + TALC_CONF_FILE);
        return loadFileList(talcConfFile);
    }

    /**
     * Here an empty ConfFilePath also counts as unset, unlike loadConfig, which only checks for
     * null; the fallback is APP_ROOT or user.dir followed by pub/features.
     */
    public boolean loadFeatureConfig() {
        String confDir = System.getProperty("ConfFilePath");
        if (StringUtils.isEmpty(confDir)) {
            String preConfig = System.getProperty("APP_ROOT");
            if (preConfig == null) {
                confDir = System.getProperty("user.dir") + File.separator + PUB + File.separator + FEATURE;
            } else {
                confDir = preConfig + File.separator + PUB + File.separator + FEATURE;
            }
        }
        File file = new File(confDir);
        return fileDir(file);
    }

    /**
     * file dir
     *
     * @param dir dir
     * @return result
     */
    public boolean fileDir(File dir) {
        // listFiles returns null for a non-directory or on an I/O error, which skips the loop and
        // leaves realFileName empty.
        File[] files = dir.listFiles();
        String realFileName = "";
        if (files != null) {
            for (File file : files) {
                if (file.length() == 0) {
                    LOGGER.error("The directory does not exist or is not a directory");
                }
                if (file.isDirectory()) {
                    // Each subdirectory gets its own search, parse and CONFIG_MAP entry; that
                    // call's result does not change this call's return value.
                    fileDir(file);
                }
                if (file.isFile()) {
                    String fileName = file.getName();
                    // When several files match, the last one in listFiles order wins, and that
                    // order is not specified.
                    if (fileName.endsWith("trace_feature.xml")) {
                        realFileName = fileName;
                    }

                }
            }
        }
        // With no match the path ends in a separator; ParamCheck.validatePath then rejects it
        // because it does not end in trace_feature.xml.
        String filePath = dir + File.separator + realFileName;
        String featureConfigFile = FileLoadUtil.checkFilePath(filePath);
        // Parsing fills ParseFeatureConfig's static maps before the file's timestamp is recorded
        // below.
        ParseFeatureConfig.parseFeatureInfo(filePath);
        List<String> fileConfigList = new ArrayList<>();
        fileConfigList.add(featureConfigFile);
        return loadFeatureConfigList(fileConfigList);
    }

    /**
     * Records the current modification time of each listed file that exists and skips the others;
     * always returns true.
     */
    public boolean loadFeatureConfigList(List<String> fileList) {

        boolean result = true;

        for (String fileName : fileList) {
            File doc = new File(fileName);
            if (doc.exists()) {
                long lastModifyTemp = doc.lastModified();
                if (CONFIG_MAP.containsKey(fileName)) {
                    if (lastModifyTemp != CONFIG_MAP.get(fileName)) {
                        CONFIG_MAP.put(fileName, lastModifyTemp);
                    }
                } else {
                    CONFIG_MAP.put(fileName, lastModifyTemp);
                }
            }
        }

        return result;
    }

    /**
     * Reloads whenever the timestamp differs, not only when it is newer. lastModify is updated
     * before loadFile, so a failed read is not retried until the file changes again.
     */
    private boolean loadFileList(String file) {
        boolean result = true;
        File doc = new File(file);
        if (doc.exists()) {
            if (lastModify != doc.lastModified()) {
                lastModify = doc.lastModified();
                result = loadFile(file);
            }
        }
        return result;
    }

    /**
     * Merges rather than replaces: a key removed from the file keeps its old value, so
     * global_enable=1 stays on after the line is deleted.
     */
    private boolean loadFile(String confFile) {
        FileInputStream fis = null;
        if (props == null) {
            props = new Properties();
        }
        try {
            fis = new FileInputStream(confFile);
            Properties ppt = new Properties();
            // load all the key value pairs to current one
            ppt.load(fis);

            // Reading into a fresh Properties first means a read that fails partway adds nothing
            // to props.
            for (Map.Entry<Object, Object> entry : ppt.entrySet()) {
                props.put(entry.getKey(), entry.getValue());
            }
        } catch (IOException e) {
            return false;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    fis = null;
                }
            }
        }

        // set param
        WoodpeckerTrackerFactory.setIsEnableTracker("1".equals(getProprty("global_enable", "0")));
        // A flag is on only when its trimmed value is exactly "1"; missing keys default to "0",
        // and values such as "true" or "yes" turn the tracker off.
        WoodpeckerTrackerFactory.setIsEnableDBTracker("1".equals(getProprty("db_enable", "0")));
        WoodpeckerTrackerFactory.setIsEnableRedisTracker("1".equals(getProprty("redis_enable", "0")));
        WoodpeckerTrackerFactory.setIsEnableJaxTracker("1".equals(getProprty("jax_enable", "0")));
        WoodpeckerTrackerFactory.setIsEnableHofsTracker("1".equals(getProprty("hofs_enable", "0")));
        WoodpeckerTrackerFactory.setIsEnableWatchTracker("1".equals(getProprty("watch_enable", "0")));
        WoodpeckerTrackerFactory.setIsEnableMqTracker("1".equals(getProprty("mq_enable", "0")));

        return true;
    }


    private String getProprty(String key, String defaultValue) {
        if (props != null) {
            // Surrounding whitespace is trimmed, so "1 " still enables a flag.
            return props.getProperty(key, defaultValue).trim();
        } else {
            return defaultValue;
        }
    }
}
