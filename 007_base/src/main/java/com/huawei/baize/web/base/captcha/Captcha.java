/*
 * Immutable holder pairing a captcha's displayed expression with its expected answer and the
 * rendered image. toString prints only the two strings and leaves the image out.
 */
package com.huawei.baize.web.base.captcha;

import java.awt.image.BufferedImage;

/**
 * 验证码
 */
public final class Captcha {
    /** 随机表达式 */
    private String expression;

    /** 随机表达式的答案 例如 “1+1=2”的答案为 “2” */
    private String answer;

    /** 验证码图片 */
    private BufferedImage image;

    public Captcha(String expression, String answer, BufferedImage image) {
        this.expression = expression;
        this.answer = answer;
        this.image = image;
    }

    public String getExpression() {
        return expression;
    }

    public String getAnswer() {
        return answer;
    }

    public BufferedImage getImage() {
        return image;
    }

    @Override
    public String toString() {
        return "Captcha(expression=" + this.getExpression()
            + ", answer=" + this.getAnswer() + ")";
    }
}
