package com.huawei.baize.web.base.captcha;

import com.huawei.baize.base.annotations.NotNull;

/**
 * 验证码工具类
 */
public final class CaptchaUtils {
    private CaptchaUtils() { }

    /**
     * 创建一个可配置的纯文字验证码
     * @param height 验证码高度
     * @param charsLen 验证码字符个数
     * @param dict 验证码字符范围
     * @return 验证码服务
     */
    public static ConfigurableSimpleTextCaptchaService ofSimpleCaptcha(
            int height, int charsLen, @NotNull char[] dict) {
        // The service constructor is package-private, so this is the entry point from other
        // packages. charsLen must lie in 4..8.
        return new ConfigurableSimpleTextCaptchaService(height, charsLen, dict);
    }
}
