package com.huawei.baize.web.base.captcha.expr;

/**
 * 验证码表达式策略接口
 * 验证码表达式的形式是多样化的(可以是公式、纯字符等), 可以设计对应的实现
 */
public interface RandomCaptchaExprStrategy {
    /**
     * 获取下一个验证码所需的表达式
     * 需要注意的线程安全问题
     * @return 随机了表达式
     */
    RandomCaptchaExpr nextRandomExpr();
}
