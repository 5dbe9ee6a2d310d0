/*
 * Reads tokenhelper's runtime settings. App name, root, share dir and language come from
 * DefaultEnvUtil. Each other setting is taken from a JVM system property of the constant's name,
 * or else from the environment variable of the same name. The two config directories fall back to
 * derived defaults when neither is set. The boolean switches are false unless the setting reads
 * "true".
 */
package com.huawei.cloudsop.common.tokenhelper.util.env;

import com.huawei.bsp.deploy.util.DefaultEnvUtil;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

/**
 * tokenhelper的运行环境：应用信息取自DefaultEnvUtil，其余设置取系统属性，没有时取同名环境变量
 */
public final class SysEnvironment {
    /**
     * 鉴权配置目录（默认$APP_ROOT/etc/authconf）
     */
    public static final String AUTHCONF_PATH = "AUTHCONF_PATH";

    /**
     * 共享鉴权配置目录，存放证书（默认$_APP_SHARE_DIR/etc/authconf）
     */
    public static final String SHARE_AUTHCONF_PATH = "SHARE_AUTHCONF_PATH";

    /**
     * 只校验的token类型：x-auth-token、x-user-token或x-access-token
     */
    public static final String AUTH_TOKEN_TYPE = "AUTH_TOKEN_TYPE";

    /**
     * 是否启用SaaS多组织
     */
    public static final String ENABLE_SAAS = "ENABLE_SAAS";

    /**
     * 请求未带组织时的默认组织ID
     */
    public static final String DEFAULT_ORG_ID = "DEFAULT_ORG_ID";

    /**
     * 服务规格：default、tiny1、tiny2
     */
    public static final String SERVICE_VOLUME_TYPE = "SERVICE_VOLUME_TYPE";

    /**
     * 是否以服务身份（SIA/IAM令牌）发送请求
     */
    public static final String ENABLE_SERVICE_IDENTITY = "enableServiceIdentity";

    private SysEnvironment() {
    }

    /**
     * A system property set to the empty string counts as unset, so the environment variable is
     * used instead. The result is null when neither source has the setting.
     */
    private static String getSetting(String name) {
        String value = System.getProperty(name);
        return StringUtils.isNotEmpty(value) ? value : System.getenv(name);
    }

    public static String getAppName() {
        return DefaultEnvUtil.getAppName();
    }

    public static String getAppRoot() {
        return DefaultEnvUtil.getAppRoot();
    }

    public static String getLanguage() {
        return DefaultEnvUtil.getOssLang();
    }

    /**
     * With no setting and app root /opt/app on a Unix separator, this yields
     * /opt/app/etc/authconf.
     */
    public static String getAuthConfigPath() {
        String path = getSetting(AUTHCONF_PATH);
        return StringUtils.isNotEmpty(path) ? path
            : getAppRoot() + File.separator + "etc" + File.separator + "authconf";
    }

    /**
     * Same fallback as above, but rooted at the app share directory instead of the app root.
     */
    public static String getShareAuthConfigPath() {
        String path = getSetting(SHARE_AUTHCONF_PATH);
        return StringUtils.isNotEmpty(path) ? path
            : DefaultEnvUtil.getAppShareDir() + File.separator + "etc" + File.separator + "authconf";
    }

    /**
     * May return null; the token type is not restricted to any set of values here.
     */
    public static String getAuthTokenType() {
        return getSetting(AUTH_TOKEN_TYPE);
    }

    /**
     * Boolean.parseBoolean returns true only for "true" in any letter case; null, "yes" or "1"
     * give false.
     */
    public static boolean isEnableSaaS() {
        return Boolean.parseBoolean(getSetting(ENABLE_SAAS));
    }

    public static String getDefaultOrgId() {
        return getSetting(DEFAULT_ORG_ID);
    }

    public static String getServiceVolumeType() {
        return getSetting(SERVICE_VOLUME_TYPE);
    }

    /**
     * The setting name here is the camel-case enableServiceIdentity, not upper case like the
     * others.
     */
    public static boolean isEnableSIAAuthClient() {
        return Boolean.parseBoolean(getSetting(ENABLE_SERVICE_IDENTITY));
    }
}
