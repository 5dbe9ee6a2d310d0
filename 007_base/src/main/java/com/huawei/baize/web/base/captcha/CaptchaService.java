package com.huawei.baize.web.base.captcha;

/**
 * 验证码服务接口
 */
public interface CaptchaService {
    /**
     * 获取验证码
     *
     * @return 验证码封装
     */
    Captcha generateCaptcha();
}
