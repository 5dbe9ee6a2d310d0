/*
 * Produces plain random words by drawing charsLen characters from a configurable dictionary
 * through SecureRandomUtils. For this kind of captcha the displayed expression and the expected
 * answer are the same string.
 */
package com.huawei.baize.web.base.captcha.expr;

import com.huawei.baize.base.annotations.NotNull;
import com.huawei.baize.base.character.CharacterUtils;
import com.huawei.baize.base.math.SecureRandomUtils;

import java.util.Arrays;

/**
 * 生成无干扰纯字符验证码，可以配置字符集
 */
public class SimpleRandomCaptchaExprStrategy implements RandomCaptchaExprStrategy {
    /** 默认验证码的长度 */
    private static final int DEFAULT_CAPTCHA_LEN = 4;

    private char[] dictionary = CharacterUtils.alphaNumericExcludeConfusedChars();

    private int charsLen = DEFAULT_CAPTCHA_LEN;

    public void setDictionary(@NotNull char[] chars) {
        // Copied so that later changes to the caller's array cannot alter the dictionary in use.
        dictionary = Arrays.copyOf(chars, chars.length);
    }

    @Override
    public RandomCaptchaExpr nextRandomExpr() {
        String randomStr = SecureRandomUtils.getRandomString(charsLen, dictionary);

        return new RandomCaptchaExpr(randomStr, randomStr);
    }

    public int getCharsLen() {
        return charsLen;
    }

    public void setCharsLen(int charsLen) {
        this.charsLen = charsLen;
    }
}
