package com.huawei.baize.web.base.captcha.render;

import com.huawei.baize.web.base.captcha.font.FontStrategy;

import java.awt.image.BufferedImage;

/**
 * 表达式渲染
 */
public interface ExpressionRenderer {
    /**
     * 渲染表达式
     *
     * @param expression 需要渲染的表达式
     * @param canvas 画布
     * @param fontStrategy 字体策略
     * @return 图像
     */
    BufferedImage render(String expression, BufferedImage canvas, FontStrategy fontStrategy);
}
