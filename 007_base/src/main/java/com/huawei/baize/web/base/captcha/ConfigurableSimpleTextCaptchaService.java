/*
 * Fluent builder for plain-text captchas. The constructor fixes the character count, dictionary
 * and height, and derives the width from them. The chained setters record rotation, noise,
 * interference lines, distortion, spacing and font variation. On every call, generateCaptcha
 * validates these settings and then assembles a fresh SimpleTextCaptchaService and
 * SimpleTextExpressionRenderer from them. The word strategy and font strategy objects are kept and
 * reused across calls.
 */
package com.huawei.baize.web.base.captcha;

import com.huawei.baize.base.annotations.NotNull;
import com.huawei.baize.base.common.Conditions;
import com.huawei.baize.bean.validation.BeanValidationUtils;
import com.huawei.baize.web.base.captcha.expr.SimpleRandomCaptchaExprStrategy;
import com.huawei.baize.web.base.captcha.font.SimpleFontStrategy;
import com.huawei.baize.web.base.captcha.render.SimpleTextExpressionRenderer;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.hibernate.validator.constraints.Range;

/**
 * 可配置的验证码服务：以纯字母验证码为例
 * 常用的入口格式： <pre>{@code
 *      ConfigurableSimpleTextCaptchaService captchaService
 *       = CaptchaUtils.ofSimpleCaptcha(40, 4, ArrayUtils.toPrimitive(dictions))
 *               .enableInterference(false, false)
 *               .fontStrategy(false, false)
 *               .distort(5)
 *               .enableRotation(true)
 *               .charSpace(10);
 *    Captcha captcha2 = captchaService.generateCaptcha();
 * }</pre>
 */
public class ConfigurableSimpleTextCaptchaService implements CaptchaService {
    private static final int MIN_FONT_SIZE = 30;

    private static final int HEIGHT_PLUS = 10;

    /**
     * modify width by estimating the average character width
     */
    private static final double FACTOR = 0.75;

    /**
     * SIXTEEN / TWELVE scale the height by 4/3 for the maximum font size, using integer division:
     * height 40 gives 53, and height 25 gives 33.
     */
    private static final int SIXTEEN = 16;

    private static final int TWELVE = 12;

    /** 验证码字符个数最小值 */
    private static final int MIN_CHAR_LEN = 4;

    /** 验证码字符个数最大值 */
    private static final int MAX_CHAR_LEN = 8;

    /** 验证码高度范围：25 ~ 50 */
    @Range(min = 25, max = 50)
    private int height;

    private int width;

    /** 是否启用随机旋转 */
    private boolean rotation;

    /** 是否启用噪点 */
    private boolean noises;

    /** 是否启用背景干扰线 */
    private boolean interference;

    /** 验证码字符扭曲程度, 默认不扭曲 */
    @Range(min = 0, max = 15)
    private int distortDegree;

    /** 字符之间的间隔 */
    @Range(min = 0, max = 10)
    private int chSpace;

    private SimpleRandomCaptchaExprStrategy wordStrategy;

    private SimpleFontStrategy fntStrategy = new SimpleFontStrategy();

    /**
     * The word strategy must be created first, because setHeight reads its character count to
     * compute the width.
     */
    ConfigurableSimpleTextCaptchaService(int height, int charsLen, @NotNull char[] dict) {
        setRandomWordStrategy(charsLen, dict);
        setHeight(height);
    }

    private void setHeight(int height) {
        this.height = height;

        // calculate proper width by estimating the average character width
        this.width = (int) (this.height * this.wordStrategy.getCharsLen() * FACTOR);
    }

    private void setRandomWordStrategy(int charsLen, @NotNull char[] dict) {
        // The character count must lie between 4 and 8 inclusive. The dictionary is copied by the
        // strategy's setter, so later edits to the caller's array do not change the words.
        Conditions.requireArgument(charsLen >= MIN_CHAR_LEN && charsLen <= MAX_CHAR_LEN);
        this.wordStrategy = new SimpleRandomCaptchaExprStrategy();
        this.wordStrategy.setCharsLen(charsLen);
        this.wordStrategy.setDictionary(dict);
    }

    /**
     * 介绍：配置字体相关的策略
     * @param enableVariableFont 是否启用变化的字体
     * @param enableVariableFontSize 是否启用变化的字号
     * @return 该服务的引用
     */
    public ConfigurableSimpleTextCaptchaService fontStrategy(boolean enableVariableFont,
            boolean enableVariableFontSize) {
        // A new strategy replaces the old one, so only the two flags given here carry over. Its
        // size limits are filled in later by generateCaptcha.
        this.fntStrategy = new SimpleFontStrategy();
        this.fntStrategy.setEnableVariableFont(enableVariableFont);
        this.fntStrategy.setEnableVariableFontSize(enableVariableFontSize);

        return this;
    }

    /**
     * 介绍：配置验证码字符的间隔(单位: 像素)
     */
    public ConfigurableSimpleTextCaptchaService charSpace(int space) {
        this.chSpace = space;

        return this;
    }

    /** 介绍：是否开启验证码字符随机旋转 */
    public ConfigurableSimpleTextCaptchaService enableRotation(boolean rotate) {
        this.rotation = rotate;

        return this;
    }

    /**
     * 介绍：是否启用干扰，包括颜色噪点和干扰线，可以指定
     */
    public ConfigurableSimpleTextCaptchaService enableInterference(
            boolean enableNoises, boolean interLines) {
        this.noises = enableNoises;
        this.interference = interLines;

        return this;
    }

    /** 介绍：设置验证码字符扭曲程度 */
    public ConfigurableSimpleTextCaptchaService distort(int dist) {
        this.distortDegree = dist;

        return this;
    }

    /**
     * 生成验证码
     */
    @Override
    public Captcha generateCaptcha() {
        // Checks the @Range annotations on this object: height 25..50, distortion 0..15 and
        // spacing 0..10. A non-empty list of messages makes requireArgument fail with those
        // messages as text, before anything is drawn.
        List<String> validateResult = BeanValidationUtils.validateFastFail(this);
        Conditions.requireArgument(CollectionUtils.isEmpty(validateResult),
                validateResult.toString());
        // The service and renderer are rebuilt from the current settings on every call, so a
        // chained setter takes effect on the next generateCaptcha.
        final SimpleTextCaptchaService captchaService = new SimpleTextCaptchaService();
        captchaService.setHeight(this.height);
        captchaService.setWidth(this.width);
        captchaService.setCaptchaExprStrategy(this.wordStrategy);
        // The shared font strategy is rewritten on each call. For height 40 this gives a minimum
        // of 30, a fixed size of 40 + 10 = 50 and a maximum of 53.
        this.fntStrategy.setMinFontSize(MIN_FONT_SIZE);
        this.fntStrategy.setFontSize(this.height + HEIGHT_PLUS);
        this.fntStrategy.setMaxFontSize(this.height * SIXTEEN / TWELVE);
        captchaService.setFontStrategy(this.fntStrategy);
        final SimpleTextExpressionRenderer renderer = new SimpleTextExpressionRenderer();
        renderer.setCharSpace(chSpace);
        renderer.setDistort(distortDegree);
        renderer.setEnableInterference(interference);
        renderer.setEnableNoises(noises);
        renderer.setEnableRotation(rotation);
        captchaService.setExpressionRenderer(renderer);

        return captchaService.generateCaptcha();
    }
}
