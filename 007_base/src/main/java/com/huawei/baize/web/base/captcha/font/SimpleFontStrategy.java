/*
 * Supplies the font for each captcha character. By default it uses the first family in the list at
 * a fixed size. When enabled, it picks a random family and a random size between the configured
 * minimum and maximum. The index argument is not used. A random size is also stored back into
 * fontSize, so getFontSize then returns the last size drawn.
 */
package com.huawei.baize.web.base.captcha.font;

import java.awt.Font;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * 默认字体策略
 */
public class SimpleFontStrategy implements FontStrategy {
    private static SecureRandom random = new SecureRandom();

    private String[] fonts = new String[] {
        "Arial", "Courier", "Courier New", "Times New Roman", "SansSerif",
        "Monospaced", "Verdana", "Microsoft Sans Serif", "Comic Sans MS"
    };

    /** 是否启用变化字体 */
    private boolean enableVariableFont;

    /** 是否启用变化字号 */
    private boolean enableVariableFontSize;

    private int fontSize;

    private int maxFontSize;

    private int minFontSize;

    @Override
    public Font getFont(int index) {
        String font = fonts[0];

        if (enableVariableFont) {
            // Picks uniformly from the whole family list.
            font = fonts[random.nextInt(fonts.length)];
        }

        if (enableVariableFontSize) {
            // Example with min 30 and max 53: nextInt(53) yields 0..52, taking that modulo 24
            // gives 0..23, and adding 30 gives 30..53. maxFontSize must be positive, or nextInt
            // throws IllegalArgumentException.
            fontSize = random.nextInt(maxFontSize)
                    % (maxFontSize - minFontSize + 1) + minFontSize;
        }

        return new Font(font, Font.PLAIN, fontSize);
    }

    public String[] getFonts() {
        return Arrays.copyOf(fonts, fonts.length);
    }

    public void setFonts(String[] fonts) {
        this.fonts = Arrays.copyOf(fonts, fonts.length);
    }

    public void setEnableVariableFont(boolean enableVariableFont) {
        this.enableVariableFont = enableVariableFont;
    }

    public boolean isEnableVariableFont() {
        return enableVariableFont;
    }

    public void setEnableVariableFontSize(boolean enableVariableFontSize) {
        this.enableVariableFontSize = enableVariableFontSize;
    }

    public boolean isEnableVariableFontSize() {
        return enableVariableFontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setMaxFontSize(int maxFontSize) {
        this.maxFontSize = maxFontSize;
    }

    public int getMaxFontSize() {
        return maxFontSize;
    }

    public void setMinFontSize(int minFontSize) {
        this.minFontSize = minFontSize;
    }

    public int getMinFontSize() {
        return minFontSize;
    }
}
