/*
 * Fixes the drawing order for every renderer: background, noise points, interference lines, the
 * expression, then a final transform. Each step paints over the earlier ones, so the text lies on
 * top of the noise. Only the transform may return a new image, and that image becomes the result.
 */
package com.huawei.baize.web.base.captcha.render;

import com.huawei.baize.web.base.captcha.font.FontStrategy;

import java.awt.image.BufferedImage;

/**
 * 模板模式: 表达式渲染基类，可以定制抽象方法的caption，提高验证码的变化
 */
public abstract class BaseExpressionRenderer implements ExpressionRenderer {
    @Override
    public BufferedImage render(String expression, BufferedImage canvas, FontStrategy fontStrategy) {
        fillBackground(canvas);

        drawNoisePoints(canvas);

        drawInterferenceLines(canvas);

        drawExpression(expression, canvas, fontStrategy);

        return applyTransform(canvas);
    }

    /**
     * 填充背影
     */
    protected abstract void fillBackground(BufferedImage canvas);

    /**
     * 应用一些变换
     */
    protected abstract BufferedImage applyTransform(BufferedImage canvas);

    /**
     * 绘制噪点
     */
    protected abstract void drawNoisePoints(BufferedImage canvas);

    /**
     * 绘制干扰线
     */
    protected abstract void drawInterferenceLines(BufferedImage canvas);

    /**
     * 绘制表达式
     */
    protected abstract void drawExpression(String expression,
            BufferedImage canvas, FontStrategy fontStrategy);
}
