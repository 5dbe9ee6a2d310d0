package com.huawei.bsp.biz.audit.util;

import com.huawei.bsp.deploy.util.DefaultEnvUtil;

import java.util.Locale;

/**
 * The two languages of an audit log: the configured one (OSS_LANG) and the other one.
 */
public final class LocaleUtil {
    private LocaleUtil() {
    }

    public static Locale getDefaultLang() {
        return DefaultEnvUtil.getOssLocale();
    }

    public static Locale getSecondLang() {
        return "en_US".equals(DefaultEnvUtil.getOssLang()) ? Locale.CHINA : Locale.US;
    }
}
