/*
 * Lazily created singleton that merges properties from the sample-rate directory and
 * talcmon_data_policy.cfg into one Properties, turns the talcmon_* keys into enable flags, and
 * reads envName and the stage name from deployment_env.json once. A single scheduler thread reruns
 * loadConfig every minute, and only files whose modification time changed are reloaded. Each
 * successful file load recomputes every flag.
 */
package com.huawei.talc.config;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.talc.save.utils.FileCheckUtils;
import com.huawei.talc.save.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class TalcConfigure {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String TALC_CONF_FILE = "talcmon_data_policy.cfg";
    private static final String DEPLOYMENT_ENV_FILE = "deployment_env.json";
    /**
     * Same prefix as OPT_OSS_SHARE_KEY; used when _APP_SHARE_DIR is unset or contains none of the
     * three prefixes.
     */
    private static final String DEFAULT_SAMPLERATE_PATH = "/opt/oss/share/";
    private static final String VAR_SHARE_OSS_KEY = "/var/share/oss/";
    private static final String OPT_OSS_SHARE_KEY = "/opt/oss/share/";
    private static final String OPT_SHARE_KEY = "/opt/share/";
    private static final String APP_SHARE_DIR_KEY = "_APP_SHARE_DIR";


    /**
     * Merged view of every loaded file. Reloads only put keys, so a key deleted from a file keeps
     * its old value, and the file loaded later wins on any shared key.
     */
    private Properties props = null;
    /**
     * Result of the latest loadConfig pass, or true after any successful loadFile; while it is
     * false, getProprty calls loadConfig again.
     */
    private boolean isInit = false;
    /**
     * Maps each file path to the last modification time seen, so unchanged files are skipped.
     */
    private Map<String, Long> configMap = new ConcurrentHashMap();

    private String sampleRatePath = "manager/ICProbeAgent/sample";
    //从deployment_env.json读取
    private String envName = null;
    private String stageName = null;

    //定时读取配置定时任务
    private ScheduledExecutorService confUpdateService = Executors.newSingleThreadScheduledExecutor();

    /**
     * Every flag starts false, so with no config every feature is off until a file loads.
     */
    private boolean isTalcmonEnableFlag = false;
    private boolean isSlaEnableFlag = false;
    private boolean isTalcEnableFlag = false;
    private boolean isTalcDBEnableFlag = false;
    private boolean isTalcRedisEnableFlag = false;
    private boolean isTalcDateTypeUseZipkin = false;


    /**
     * Config loads first, then the deployment env, then the schedule. The first reload runs one
     * minute after construction, and each later one runs a minute after the previous run ends.
     */
    private TalcConfigure() {
        isInit = loadConfig();
        loadDeploymentEnv();
        confUpdateService.scheduleWithFixedDelay(new ConfUpdateThread(), 1, 1,
                TimeUnit.MINUTES);

    }

    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialization
     * runs only once, so concurrent first callers share a single instance.
     */
    static class SingletonHolder {
        static TalcConfigure instance = new TalcConfigure();
    }

    public static TalcConfigure getInstance() {
        return SingletonHolder.instance;
    }

    private boolean loadConfig() {
        // The config directory is the ConfFilePath property, else APP_ROOT/etc/talcmon, else
        // user.dir/etc/talcmon; for example, APP_ROOT=/app gives
        // /app/etc/talcmon/talcmon_data_policy.cfg.
        String confDir = System.getProperty("ConfFilePath");
        if (confDir == null) {
            String appRoot = System.getProperty("APP_ROOT");
            if (appRoot == null) {
                confDir =
                        System.getProperty("user.dir") + File.separator + "etc" + File.separator
                                + "talcmon";
            } else {
                confDir = appRoot + File.separator + "etc" + File.separator + "talcmon";
            }
        }

        // 0.加载 talcmon_data_policy.cfg
        String talcConfFile = FileCheckUtils.checkFilePath(confDir + File.separator + TALC_CONF_FILE);

        // 1.加载采样率sample
        File path = new File(getSampleRatePath(sampleRatePath));
        // Sample files come first and the .cfg is appended last, so when both load in one pass the
        // .cfg wins on shared keys. The directory is listed again on every pass.
        List<String> fileList = new ArrayList<>();
        FileUtils.listFile(path,fileList);
        fileList.add(talcConfFile);

        return loadFileList(fileList);

    }

    /**
     * Loads each existing file that is new or whose modification time differs from configMap, and
     * skips missing files. The result is that of the last file loaded in this pass, or true when
     * nothing needed loading.
     */
    private boolean loadFileList(List<String> fileList){
        boolean result = true;
        for (String fileName: fileList
             ) {
            File doc = new File(fileName);
            if (doc.exists()) {
                long lastModify = doc.lastModified();
                if (configMap.containsKey(fileName)) {
                    // The new time is stored before loading, so a file that fails to load is not
                    // retried until it changes again.
                    if (lastModify != configMap.get(fileName)){
                        configMap.put(fileName, lastModify);
                        result = loadFile(fileName);
                    }else{
                        continue;
                    }
                } else {
                    configMap.put(fileName, lastModify);
                    result = loadFile(fileName);
                }
            }
        }
        return result;
    }

    /**
     * Reads etc/sysconf/deployment_env.json under APP_ROOT, or under user.dir, and ignores
     * ConfFilePath. It runs only from the constructor, so envName and stageName stay fixed for the
     * life of the process.
     */
    private void loadDeploymentEnv() {
        //获取资源占位符属性值
        String deploymentEnvFile = "";
        String sysConfDir = "";
        String appRoot = System.getProperty("APP_ROOT");
        if (appRoot == null) {
            sysConfDir =
                    System.getProperty("user.dir") + File.separator + "etc" + File.separator
                            + "sysconf";
        } else {
            sysConfDir = appRoot + File.separator + "etc" + File.separator + "sysconf";
        }

        deploymentEnvFile = sysConfDir + File.separator + DEPLOYMENT_ENV_FILE;

        // 检查文件路径合法性
        deploymentEnvFile = FileCheckUtils.checkFilePath(deploymentEnvFile);
        File deploymentEnvFileObj = new File(deploymentEnvFile);
        // A missing file leaves envName and stageName null.
        if (!deploymentEnvFileObj.exists()) {
            return;
        }

        try {
            byte[] bytes = Files.readAllBytes(Paths.get(deploymentEnvFile));
            // Expected shape is {"env":{"envName":..,"stage":{"name":..}}}. A missing env leaves
            // both values null; a missing stage keeps envName and leaves stageName null.
            JsonNode deploymentInfo = MAPPER.readTree(new String(bytes, "UTF-8"));
            if (!checkJsonObject(deploymentInfo)) {
                return;
            }
            JsonNode envInfo = deploymentInfo.get("env");
            if (!checkJsonObject(envInfo)) {
                return;
            }
            JsonNode envNameNode = envInfo.get("envName");
            if (checkJsonObject(envNameNode)) {
                envName = envNameNode.asText();
            }
            JsonNode stage = envInfo.get("stage");
            if (!checkJsonObject(stage)) {
                return;
            }
            JsonNode stageNameNode = stage.get("name");
            if (checkJsonObject(stageNameNode)) {
                stageName = stageNameNode.asText();
            }
        } catch (IOException e) {
            // Read failures and JSON parse failures (Jackson's parse exceptions extend
            // IOException) leave any value not yet set as null.
            return;
        }
    }

    private boolean checkJsonObject(JsonNode object) {
        if (null == object) {
            return false;
        }
        return true;
    }

    //加载单个配置文件，合并到props并刷新各开关
    private boolean loadFile(String confFile){

        if (props == null) {
            props = new Properties();
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(confFile);
            Properties ppt = new Properties();
            ppt.load(fis);
            for (Map.Entry<Object, Object> entry : ppt.entrySet()) {
                props.put(entry.getKey(), entry.getValue());

            }
        } catch (IOException e) {
            // On a read failure nothing is merged, and the flags and isInit keep their previous
            // values.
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

        // Set before the getProprty calls below, so those calls do not re-enter loadConfig.
        isInit = true;

        // Values are trimmed. A talcmon_enable of "0", or no key, turns all three off; "1" turns
        // on tracker, talc and SLA; "2" turns on tracker and talc; "3" turns on tracker and SLA;
        // any other value, such as "5", turns on only the tracker.
        isTalcmonEnableFlag = !"0".equals(getProprty("talcmon_enable", "0"));

        isTalcEnableFlag = "2".equals(getProprty("talcmon_enable", "0")) || "1"
                .equals(getProprty("talcmon_enable", "0"));

        isSlaEnableFlag = "3".equals(getProprty("talcmon_enable", "0")) || "1"
                .equals(getProprty("talcmon_enable", "0"));

        // These switches need exactly "1"; any other value or a missing key means off.
        isTalcDBEnableFlag = "1".equals(getProprty("talcmon_db_enable", "0"));

        isTalcRedisEnableFlag = "1".equals(getProprty("talcmon_redis_enable", "0"));

        isTalcDateTypeUseZipkin = "1".equals(getProprty("talcmon_zipkin_enable", "0"));


        return true;
    }

    /**
     * A missing key, or no props at all, yields ""; found values are trimmed.
     */
    public String getProprty(String key) {
        if (!isInit) {
            isInit = loadConfig();
        }
        if (props != null && props.getProperty(key) != null){
            return props.getProperty(key).trim();
        }
        return "";
    }

    /**
     * A missing key yields the trimmed default; if nothing was ever loaded, the default is
     * returned as given.
     */
    public String getProprty(String key, String defaultValue) {
        if (!isInit) {
            isInit = loadConfig();
        }
        if (props != null) {
            return props.getProperty(key, defaultValue).trim();
        } else {
            return defaultValue;
        }
    }

    public boolean enableTracker() {
        return isTalcmonEnableFlag;
    }

    public boolean isSlaEnable() {
        return isSlaEnableFlag;
    }

    public boolean isTalcEnable() {
        return isTalcEnableFlag;
    }

    public boolean isTalcDBEnable() {
        return isTalcDBEnableFlag;
    }

    public boolean isTalcRedisEnable() {
        return isTalcRedisEnableFlag;
    }

    public boolean isTalcZipkinEnable() {
        return isTalcDateTypeUseZipkin;
    }

    public String getEnvName() {
        return envName;
    }

    public String getStageName() {
        return stageName;
    }

    /**
     * Each run builds the file list again and overwrites isInit with that pass's result.
     */
    class ConfUpdateThread implements Runnable {

        @Override
        public void run() {
            isInit = loadConfig();
        }
    }

    /**
     * Checks _APP_SHARE_DIR for /opt/oss/share/, then /var/share/oss/, then /opt/share/ anywhere
     * in its value, and prefixes the matched constant, not the variable itself. For example,
     * /var/share/oss/app1 gives /var/share/oss/manager/ICProbeAgent/sample, while an unset
     * variable or no match gives /opt/oss/share/manager/ICProbeAgent/sample.
     */
    private String getSampleRatePath(String sampleRateRelativePath) {

        String sampleRateFullPath = sampleRateRelativePath;
        boolean useDefaultSampleRatePath = true;

        String appShareDir = System.getenv(APP_SHARE_DIR_KEY);
        if (null != appShareDir && !appShareDir.isEmpty()) {
            int index = appShareDir.indexOf(OPT_OSS_SHARE_KEY);
            if (index > -1) {
                // 找到了/opt/oss/share/字符串
                sampleRateFullPath = OPT_OSS_SHARE_KEY + sampleRateFullPath;
                useDefaultSampleRatePath = false;
            } else {
                // 继续找
                index = appShareDir.indexOf(VAR_SHARE_OSS_KEY);
                if (index > -1) {
                    sampleRateFullPath = VAR_SHARE_OSS_KEY + sampleRateFullPath;
                    useDefaultSampleRatePath = false;
                } else {
                    // 还是找不到，继续找
                    index = appShareDir.indexOf(OPT_SHARE_KEY);
                    if (index > -1) {
                        sampleRateFullPath = OPT_SHARE_KEY + sampleRateFullPath;
                        useDefaultSampleRatePath = false;
                    }
                }
            }
        }
        if (useDefaultSampleRatePath) {
            sampleRateFullPath = DEFAULT_SAMPLERATE_PATH + sampleRateFullPath;
        }

        return sampleRateFullPath;
    }

}
