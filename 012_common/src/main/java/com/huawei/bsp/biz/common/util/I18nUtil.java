/*
 * Loads the application's i18n properties once, when the class initializes its singleton, using
 * the language and application name that DefaultEnvUtil reports, and then looks up messages by
 * key.
 */
package com.huawei.bsp.biz.common.util;

import com.huawei.bsp.biz.util.FileResourceUtil;
import com.huawei.bsp.deploy.util.DefaultEnvUtil;

import java.util.Properties;

/**
 * Provides the i18n resources of the application in the configured language.
 */
public final class I18nUtil {
    private static final I18nUtil INSTANCE = new I18nUtil();

    private final Properties staticResource;

    private I18nUtil() {
        String language = DefaultEnvUtil.getOssLang();
        String appName = DefaultEnvUtil.getAppName();
        this.staticResource = FileResourceUtil.getAppI18nResourceLanguage(appName, language);
    }

    public String get(String key) {
        String resource = this.staticResource.getProperty(key);
        if (resource != null) {
            return resource;
        }
        // A missing key comes back wrapped in exclamation marks, so the key title becomes !title!;
        // the buffer capacity covers the two marks.
        return new StringBuilder(2 + key.length()).append('!').append(key).append('!').toString();
    }

    public static I18nUtil getInstance() {
        return INSTANCE;
    }

}
