package com.huawei.cloudsop.sys.util.i18n;

import com.huawei.bsp.deploy.util.DefaultEnvUtil;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * Looks up i18n messages in the resources ResourceMgr loaded; a message that is not there returns its key.
 */
public final class MessageUtil {
    private MessageUtil() {
    }

    /**
     * @param key message key
     * @return the message in the configured language (OSS_LANG)
     */
    public static String getMessage(String key) {
        return getMessage(key, DefaultEnvUtil.getOssLocale());
    }

    /**
     * @param key message key
     * @param locale language
     * @return the message in that language, or the key
     */
    public static String getMessage(String key, Locale locale) {
        return getMessage(key, null, locale);
    }

    /**
     * @param key message key
     * @param args arguments of the message pattern
     * @param locale language
     * @return the message formatted with the arguments, or the key
     */
    public static String getMessage(String key, Object[] args, Locale locale) {
        if (key == null) {
            return null;
        }
        Locale lang = locale == null ? DefaultEnvUtil.getOssLocale() : locale;
        String message = ResourceMgr.getResource(lang.toString(), key);
        if (message == null) {
            return key;
        }
        return args == null ? message : new MessageFormat(message, lang).format(args);
    }
}
