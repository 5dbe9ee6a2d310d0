package com.huawei.cloudsop.sys.util.i18n;

import com.huawei.bsp.biz.util.FileResourceUtil;
import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the i18n resources of the applications, one bundle per language (e.g. en_US), filled from the
 * pub i18n files ($OSS_PUB_ROOT/app/pub/i18n/lang/*.properties).
 */
public final class ResourceMgr {
    private static final OssLog LOGGER = OssLogFactory.getLogger(ResourceMgr.class);

    private static final String VERSION_SEPAR = "-";

    private static final Map<String, Properties> RESOURCES = new ConcurrentHashMap<>();

    private ResourceMgr() {
    }

    /**
     * Loads the i18n resources of every application under the pub root, in all their languages.
     */
    public static void loadOthersResFiles() {
        String[] apps = new File(DefaultEnvUtil.getOssPubRoot()).list();
        if (apps == null) {
            LOGGER.warn("no pub root to load i18n resources from");
            return;
        }
        for (String dir : apps) {
            int index = dir.indexOf(VERSION_SEPAR);
            String app = index >= 0 ? dir.substring(0, index) : dir;
            for (String lang : FileResourceUtil.getLanguageFromApps(app)) {
                loadOthersResFile(app, lang);
            }
        }
    }

    /**
     * Loads the i18n resources of one application in one language.
     *
     * @param app application name
     * @param lang language, e.g. en_US
     */
    public static void loadOthersResFile(String app, String lang) {
        Properties props = FileResourceUtil.getAppI18nResourceLanguage(app, lang);
        RESOURCES.computeIfAbsent(lang, key -> new Properties()).putAll(props);
        LOGGER.info("loaded {} i18n resources of {} in {}", props.size(), app, lang);
    }

    /**
     * @param lang language, e.g. en_US
     * @param key resource key
     * @return the loaded resource, or null
     */
    static String getResource(String lang, String key) {
        Properties props = RESOURCES.get(lang);
        return props == null ? null : props.getProperty(key);
    }
}
