/*
 * Loads Chinese and English audit message bundles from the classpath once, through a single
 * eagerly built instance, and formats messages by key. getResource picks the bundle matching the
 * language reported by SysEnvironment, while getSecondResource picks the opposite bundle. A
 * separate static helper reads the domain name from the request's decrypted token, returning an
 * empty string when decryption fails or yields no token.
 */
package com.huawei.cloudsop.common.tokenhelper.util.log;

import com.huawei.cloudsop.common.tokenhelper.exception.AuthServiceException;
import com.huawei.cloudsop.common.tokenhelper.token.CommonTokenManager;
import com.huawei.cloudsop.common.tokenhelper.token.TokenMapObj;
import com.huawei.cloudsop.common.tokenhelper.util.env.SysEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 国际化消息自动加载类
 * <p/>
 */
public final class I18nUtilMgr {

    /**
     * 日志操作类
     */
    private static final Logger LOGGER = LoggerFactory
            .getLogger(LogUtil.class);

    private static final String RESOURCE_FILE_PATH_ZH =
            "/i18n/tokenhelper_audit_zh_CN.properties";

    private static final String RESOURCE_FILE_PATH_EN =
            "/i18n/tokenhelper_audit_en_US.properties";

    private static final String ZH_CN = "zh_CN";

    private static final String EN_US = "en_US";

    /**
     * ZH 消息配置文件
     */
    private static final Properties ZH_PROPERTIES = new Properties();

    /**
     * EN 消息配置文件
     */
    private static final Properties EN_PROPERTIES = new Properties();

    /**
     * Declared after both Properties fields so they already exist when this constructor's init
     * call loads them, since static fields initialize in textual order.
     */
    private static final I18nUtilMgr I18N = new I18nUtilMgr();

    private I18nUtilMgr() {
        init();
    }

    public static I18nUtilMgr getI18n() {
        return I18N;
    }


    /**
     * 从token中获取域名
     */
    public static String getDomainNameByToken(HttpServletRequest request) {
        TokenMapObj tokenMapObj;
        try {
            tokenMapObj = CommonTokenManager.getInstanse().decryptToken(request);
        } catch (AuthServiceException e) {
            LOGGER.error("prase Token error.", e);
            return "";
        }
        if (tokenMapObj == null) {
            return "";
        }
        return tokenMapObj.getDomainName();
    }

    private void init() {
        // 加载中文资源
        try (InputStream zhis = this.getClass().getResourceAsStream(RESOURCE_FILE_PATH_ZH)) {
            // A missing resource leaves that bundle empty, so every lookup in it falls back to the
            // key.
            if (zhis != null) {
                ZH_PROPERTIES.load(zhis);
            }
        } catch (IOException e) {
            // A load failure is only logged, and the other bundle is still attempted.
            LOGGER.warn("load zh porperties file failed.");
        }

        // 加载英文资源
        try (InputStream enis = this.getClass().getResourceAsStream(RESOURCE_FILE_PATH_EN)) {
            if (enis != null) {
                EN_PROPERTIES.load(enis);
            }
        } catch (IOException e) {
            LOGGER.warn("load en porperties file failed.");
        }
    }

    public String getResource(String key, Object... args) {
        String lang = SysEnvironment.getLanguage();
        // For a language other than zh_CN or en_US, the key itself serves as the format pattern.
        String res = key;
        if (ZH_CN.equalsIgnoreCase(lang)) {
            res = ZH_PROPERTIES.getProperty(key, key);
        } else if (EN_US.equalsIgnoreCase(lang)) {
            res = EN_PROPERTIES.getProperty(key, key);
        }

        // MessageFormat fills {0}, {1} and so on from args; for example, the pattern "user {0}"
        // with "admin" gives "user admin".
        return MessageFormat.format(res, args);
    }

    public String getSecondResource(String key, Object... args) {
        String lang = SysEnvironment.getLanguage();
        String res = key;
        // Crossed on purpose in the code: an English system language takes the Chinese text, and
        // Chinese takes the English.
        if (EN_US.equalsIgnoreCase(lang)) {
            res = ZH_PROPERTIES.getProperty(key, key);
        } else if (ZH_CN.equalsIgnoreCase(lang)) {
            res = EN_PROPERTIES.getProperty(key, key);
        }

        return MessageFormat.format(res, args);
    }
}
