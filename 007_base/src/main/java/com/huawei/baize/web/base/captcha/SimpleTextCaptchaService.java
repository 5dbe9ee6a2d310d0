package com.huawei.baize.web.base.captcha;

/**
 * 纯字母验证码
 */
final class SimpleTextCaptchaService extends BaseCaptchaService {
}
