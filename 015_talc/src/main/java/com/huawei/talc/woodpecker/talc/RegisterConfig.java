/*
 * Keeps URI include and exclude pattern lists, read from a JSON register file in the talcmon
 * config directory, and reloads them when the file's modification time changes. The singleton
 * constructor loads the file at once and then schedules ConfUpdateThread on a single-thread
 * scheduled executor. From then on the static lists and the enable flag are rewritten from that
 * background thread while request threads read them through the getters. A missing, oversized or
 * unparsable file empties both lists and turns the register check off.
 */
package com.huawei.talc.woodpecker.talc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.talc.impl.URIPattern;
import com.huawei.talc.save.filesave.TalcLoggerFactory;
import com.huawei.talc.save.utils.FileCheckUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Logger;

public final class RegisterConfig {
    private static final Logger logger = TalcLoggerFactory.getLogger(RegisterConfig.class);

    /**
     * The first reload runs one minute after construction, then one minute after each previous run
     * ends (fixed delay, in minutes).
     */
    private static final int REGISTER_LOAD_INITIAL_DELAY = 1;

    private static final int REGISTER_LOAD_PERIOD = 1;

    /**
     * Appended to getFileDir() to form the register file path.
     */
    private static final String TALC_REGISTER_FILE = "talcmon_biz_register.cfg";

    /**
     * 配置文件目录的系统属性名
     */
    private static final String CONF_FILE_PATH_NAME = "ConfFilePath";

    /**
     * 系统属性APP_ROOT
     */
    private static final String APP_ROOT_NAME = "APP_ROOT";

    /**
     * Last-resort base directory, used only when neither ConfFilePath nor APP_ROOT is set.
     */
    private static final String USER_DIR_NAME = "user.dir";

    /**
     * 文件最大字节数
     */
    private static final int FILE_MAX_LENGTH = 1024 * 1024;

    /**
     * 黑白名单列表最大数量
     */
    private static final int LIST_MAX_LENGTH = 512;

    /**
     * 单条URI最大字符数
     */
    private static final int URI_MAX_LENGTH = 256;

    private static final ObjectMapper MAPPER;

    static {
        MAPPER = new ObjectMapper();
    }

    /**
     * Copy-on-write, so request threads iterating a list during a reload's clear and addAll work
     * on a snapshot and get no ConcurrentModificationException.
     */
    private static final List<URIPattern> EXCLUDE_LIST = new CopyOnWriteArrayList<>();

    private static final List<URIPattern> INCLUDE_LIST = new CopyOnWriteArrayList<>();

    /**
     * True only after a successful parse; setConfigInvalid sets it back to false.
     */
    private static boolean uriRegisterEnable = false;

    /**
     * Maps the checked register path to the lastModified value of its last successful load, so an
     * unchanged file is not parsed again.
     */
    private final Map<String, Long> configMap = new ConcurrentHashMap<>();

    /**
     * Holder idiom: the instance, and with it the first load and the scheduler, is created on the
     * first getInstance call.
     */
    static class SingletonHolder {
        static RegisterConfig instance = new RegisterConfig();
    }

    public static RegisterConfig getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Resolution order: the ConfFilePath system property as given, else APP_ROOT/etc/talcmon, else
     * user.dir/etc/talcmon. For example, APP_ROOT=/opt/app with no ConfFilePath gives
     * /opt/app/etc/talcmon.
     */
    public String getFileDir() {
        String fileDir = System.getProperty(CONF_FILE_PATH_NAME);
        if (fileDir == null) {
            String appRoot = System.getProperty(APP_ROOT_NAME);
            if (appRoot == null) {
                fileDir = System.getProperty(USER_DIR_NAME) + File.separator + "etc" + File.separator + "talcmon";
            } else {
                fileDir = appRoot + File.separator + "etc" + File.separator + "talcmon";
            }
        }
        return fileDir;
    }

    /**
     * Loading before scheduling means the first caller of getInstance already sees the lists
     * filled.
     */
    private RegisterConfig() {
        loadConfig();
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        executor.scheduleWithFixedDelay(new ConfUpdateThread(), REGISTER_LOAD_INITIAL_DELAY,
                REGISTER_LOAD_PERIOD, TimeUnit.MINUTES);
    }

    /**
     * 文件修改时间变化时重新加载黑白名单
     */
    private void loadConfig() {
        boolean flag;
        // The checked path is also the configMap key.
        String confFilePath = FileCheckUtils.checkFilePath(getFileDir() + File.separator + TALC_REGISTER_FILE);
        File doc = new File(confFilePath);
        if (!doc.exists()) {
            setConfigInvalid();
            return;
        }
        long lastModify = doc.lastModified();
        // Same path and same timestamp as the last good load means the file is unchanged, so lists
        // and flag stay as they are. A failed load stores no entry, so that file is retried every
        // minute.
        if (configMap.containsKey(confFilePath) && (lastModify == (long) configMap.get(confFilePath))) {
            return;
        }

        flag = false;
        // Files over 1,048,576 bytes are not read and count as a failed load.
        if (doc.length() <= FILE_MAX_LENGTH) {
            flag = loadRegisterFile(confFilePath);
        }
        if (flag) {
            // The flag is set even when both keys are absent. The lists are then empty, and
            // WoodpeckerBusiness.checkBlackWhiteList rejects every URI.
            uriRegisterEnable = true;
            configMap.put(confFilePath, lastModify);
        } else {
            setConfigInvalid();
        }
    }
    private void setConfigInvalid() {
        INCLUDE_LIST.clear();
        EXCLUDE_LIST.clear();
        uriRegisterEnable = false;
    }

    /**
     * Reads the whole file as UTF-8 and takes its "include" and "exclude" nodes. An absent key
     * gives null, which the setter turns into an emptied list. Parse errors surface as IOException
     * (Jackson's parse exceptions extend it), are logged, and return false.
     */
    private boolean loadRegisterFile(String filePath) {
        try {
            byte[] bytes = Files.readAllBytes(Paths.get(filePath));
            JsonNode registerInfo = MAPPER.readTree(new String(bytes, StandardCharsets.UTF_8));
            if (registerInfo == null) {
                return false;
            }
            JsonNode includeInfo = registerInfo.get("include");
            this.setIncludeList(this.getURIPatternList(includeInfo));
            JsonNode excludeInfo = registerInfo.get("exclude");
            this.setExcludeList(this.getURIPatternList(excludeInfo));
            return true;
        } catch (IOException e) {
            logger.error("Register file parsing failed.");
            return false;
        }
    }

    /**
     * Returns null for a missing node or one with more than 512 elements; the setters treat null
     * as an empty list. Null elements, empty text and strings over 256 characters are skipped.
     * Each kept string becomes a URIPattern with init() called before it is added.
     */
    public List<URIPattern> getURIPatternList(JsonNode uriInfo) {
        if ((uriInfo == null) || (uriInfo.size() > LIST_MAX_LENGTH)) {
            return null;
        }
        List<URIPattern> uriPatternList = new ArrayList<>();
        String uri;
        URIPattern pattern;
        for (int i = 0; i < uriInfo.size(); i++) {
            if (uriInfo.get(i) != null) {
                uri = uriInfo.get(i).asText();
                if (StringUtils.isEmpty(uri)) {
                    continue;
                }
                if (uri.length() > URI_MAX_LENGTH) {
                    continue;
                }
                pattern = new URIPattern(uri);
                pattern.init();
                uriPatternList.add(pattern);
            }
        }
        return uriPatternList;
    }

    /**
     * Inner (non-static) class so run can call the singleton's instance method loadConfig.
     */
    class ConfUpdateThread implements Runnable {
        @Override
        public void run() {
            loadConfig();
        }
    }

    public boolean getUriRegisterEnable() {
        return uriRegisterEnable;
    }

    /**
     * Returns the live shared list, not a copy, so later reloads change what holders of it see.
     */
    public List<URIPattern> getIncludeList() {
        return INCLUDE_LIST;
    }

    private void setIncludeList(List<URIPattern> includeList) {
        INCLUDE_LIST.clear();
        if (includeList != null) {
            INCLUDE_LIST.addAll(includeList);
        }
    }

    public List<URIPattern> getExcludeList() {
        return EXCLUDE_LIST;
    }

    private void setExcludeList(List<URIPattern> excludeList) {
        EXCLUDE_LIST.clear();
        if (excludeList != null) {
            EXCLUDE_LIST.addAll(excludeList);
        }
    }

}
