/*
 * Builds a captcha image from three pluggable parts. An expression strategy supplies the text and
 * its answer, and a renderer draws that text onto a fresh ARGB canvas of the configured width and
 * height. The font strategy is handed to the renderer, which asks it for each character's font.
 * Subclasses are configured entirely through the setters, and that must happen before
 * generateCaptcha is called.
 */
package com.huawei.baize.web.base.captcha;

import com.huawei.baize.web.base.captcha.expr.RandomCaptchaExpr;
import com.huawei.baize.web.base.captcha.expr.RandomCaptchaExprStrategy;
import com.huawei.baize.web.base.captcha.font.FontStrategy;
import com.huawei.baize.web.base.captcha.render.ExpressionRenderer;

import java.awt.image.BufferedImage;

/**
 * 模板模式抽象的一个基础实现
 */
public abstract class BaseCaptchaService implements CaptchaService {
    private FontStrategy fontStrategy;

    private RandomCaptchaExprStrategy captchaExprStrategy;

    private ExpressionRenderer expressionRenderer;

    private int width;

    private int height;

    @Override
    public Captcha generateCaptcha() {
        // Without a strategy or renderer there is nothing to draw, so null is returned. The font
        // strategy is not checked and is passed on as is.
        if (captchaExprStrategy == null || expressionRenderer == null) {
            return null;
        }

        // Width and height default to 0 and must be set to positive values first, because the
        // BufferedImage constructor rejects zero or negative sizes.
        BufferedImage bufImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        RandomCaptchaExpr captchaExpr = captchaExprStrategy.nextRandomExpr();
        // Reassigned because a renderer may return a different image than the canvas it was given.
        bufImage = expressionRenderer.render(captchaExpr.getExpression(), bufImage, fontStrategy);

        return new Captcha(captchaExpr.getExpression(), captchaExpr.getAnswer(), bufImage);
    }

    /**
     * Getter and Setter
     */

    public void setFontStrategy(FontStrategy fontStrategy) {
        this.fontStrategy = fontStrategy;
    }


    public FontStrategy getFontStrategy() {
        return fontStrategy;
    }


    public void setCaptchaExprStrategy(RandomCaptchaExprStrategy captchaExprStrategy) {
        this.captchaExprStrategy = captchaExprStrategy;
    }


    public RandomCaptchaExprStrategy getCaptchaExprStrategy() {
        return captchaExprStrategy;
    }


    public void setExpressionRenderer(ExpressionRenderer expressionRenderer) {
        this.expressionRenderer = expressionRenderer;
    }


    public ExpressionRenderer getExpressionRenderer() {
        return expressionRenderer;
    }


    public void setWidth(int width) {
        this.width = width;
    }


    public int getWidth() {
        return width;
    }


    public void setHeight(int height) {
        this.height = height;
    }


    public int getHeight() {
        return height;
    }
}
