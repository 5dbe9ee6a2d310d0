/*
 * Renders a text captcha with Java2D. It paints the background and can add noise pixels and random
 * horizontal and vertical lines. Each character is drawn with its own font, colour and optional
 * rotation. Finally the image is copied into an opaque RGB image, with each pixel shifted sideways
 * along a sine wave of its row. Colours, stroke widths, angles and the wave phase come from
 * SecureRandom. The settings are plain fields set before render, and distort is also rewritten
 * while rendering.
 */
package com.huawei.baize.web.base.captcha.render;

import com.huawei.baize.base.annotations.NotNull;
import com.huawei.baize.base.common.Conditions;
import com.huawei.baize.base.math.SecureRandomUtils;
import com.huawei.baize.web.base.captcha.font.FontStrategy;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.security.SecureRandom;

import org.hibernate.validator.constraints.Range;

/**
 * 纯文字验证码，提供一些便捷的方法来配置一些属性
 */
public final class SimpleTextExpressionRenderer extends BaseExpressionRenderer {

    private static final double PI = Math.PI;

    private static final double ROTATE_RANGE_START = -0.3;

    private static final double ROTATE_RANGE_END = 0.3;

    private static final int RANGE_LENGTH = 2;

    private static final float NOISE_RATE = 0.05f;

    /**
     * The canvas height and width are each divided by this to get the number of horizontal and
     * vertical interference lines.
     */
    private static final int DIVIDES = 10;

    private static final int INTER_C_RANGE_START = 50;

    private static final int INTER_C_RANGE_END = 200;

    private static final int NOISE_POINT_C_RANGE_END = 255;

    private static final int CHAR_C_RANGE_END = 120;

    private static final int DISTORT_FIVE = 5;

    private static final int TWO = 2;

    private static final int MIN_FONT_SIZE = 30;

    private static final double STROKE_FACTOR = 16.0;

    private static SecureRandom random = new SecureRandom();

    /**
     * Rotation bounds in radians, roughly -17 to 17 degrees.
     */
    private final double[] rotateRange = new double[] { ROTATE_RANGE_START, ROTATE_RANGE_END };

    /** 是否要启用随机旋转 */
    private boolean enableRotation;

    /** 是否开启噪点 */
    private boolean enableNoises;

    /** 是否开启干扰(干扰线)*/
    private boolean enableInterference;

    /** 字符之间的间距，范围从0~10, 默认0 */
    @Range(min = 0, max = 10)
    private int charSpace;

    /** 字符扭曲程度，范围从0~15, 默认0, 0意味着不扭曲 */
    @Range(min = 0, max = 15)
    private int distort;

    private static Color getColor(int[] colorRange) {
        int red = getRandomInRange(colorRange);
        int green = getRandomInRange(colorRange);
        int blue = getRandomInRange(colorRange);

        return new Color(red, green, blue);
    }

    /**
     * The range must hold exactly two values, start and end. The result is start plus a random
     * fraction of the span, truncated, so {0, 255} gives 0..254.
     */
    private static int getRandomInRange(@NotNull int[] range) {
        Conditions.requireArgument(range.length == RANGE_LENGTH);

        return (int) (new SecureRandom().nextDouble() * (range[1] - range[0]) + range[0]);
    }

    private static double getRandomInRange(@NotNull double[] range) {
        Conditions.requireArgument(range.length == RANGE_LENGTH);

        return new SecureRandom().nextDouble() * (range[1] - range[0]) + range[0];
    }

    /**
     * 生成指定上限内的随机数
     * <p> Generate random number below the specified bound using SecureRandom. </p>
     *
     * @param iSeed 取随机数的上限
     * @return 返回整数，返回上限范围内的整数
     */
    private static int createRandom(int iSeed) {
        // Builds an int from four random bytes in little-endian order, so the value can be
        // negative. Math.abs of the remainder then gives 0..iSeed-1, and iSeed must be nonzero.
        byte[] byteRands = new byte[4];
        int value = 0;

        // 生成随机数
        random.nextBytes(byteRands);

        // 将字节数组转换成整型
        for (int i = 0; i < byteRands.length; i ++) {
            byte byteTemp = byteRands[i];
            value += (byteTemp & 0xFF) << (8 * i);
        }

        // 对创建的随机数求绝对值并对指定的上限求余
        return Math.abs(value % iSeed);
    }

    /**
     * 创建验证码中用到的颜色.
     * <p> Generate colors used in the verification code. </p>
     *
     * @param fc 颜色分量范围的一端 / One end of the color component range
     * @param bc 颜色分量范围的另一端 / The other end of the color component range
     *
     * @return 返回一个颜色对象 / Returns a color object
     */
    private static Color getRandColor(int fc, int bc) {
        // Argument order does not matter. Example (50, 200): max becomes 200 - 49 = 151,
        // createRandom(151) yields 0..150, so each channel lies in 50..200 inclusive.
        int max = Math.max(fc, bc);
        int min = Math.min(fc, bc);
        if (min == max) {
            return new Color(min, min, min);
        } else {
            max -= (min - 1);

            return new Color(min + createRandom(max),
                    min + createRandom(max), min + createRandom(max));
        }
    }

    @Override
    protected void fillBackground(BufferedImage canvas) {
        Graphics2D g2D = canvas.createGraphics();
        g2D.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        g2D.setColor(Color.white);
        g2D.drawRect(0, 0, canvas.getWidth(), canvas.getHeight());
        GraphicsConfiguration gc = g2D.getDeviceConfiguration();
        gc.createCompatibleImage(canvas.getWidth(), canvas.getHeight(), Transparency.TRANSLUCENT);
        g2D.dispose();// 释放资源
        g2D = canvas.createGraphics();

        // 消除画图时的锯齿效果
        RenderingHints hints = new RenderingHints(
                RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        hints.add(new RenderingHints(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY));

        // 设置2D画像
        g2D.setRenderingHints(hints);
    }

    @Override
    protected BufferedImage applyTransform(BufferedImage canvas) {
        // The output is opaque RGB pre-filled with white, so any pixel that receives no copy stays
        // white.
        BufferedImage newBufferedImage
                = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_RGB);

        // 获取图像的宽高
        int width = newBufferedImage.getWidth();
        int height = newBufferedImage.getHeight();

        // 获取Graphics
        Graphics graphics = newBufferedImage.getGraphics();

        graphics.setColor(Color.white);
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();

        // A distortion of 5 or more is replaced by a random value from SecureRandomUtils bounded
        // by 5 and distort + 1. Because the field itself is overwritten, the next render starts
        // from that value. Values below 5 are used unchanged, and 0 copies the image without any
        // shift.
        if (distort >= DISTORT_FIVE) {
            distort = SecureRandomUtils
                    .getRandomInt(DISTORT_FIVE, distort + 1);
        }

        // 图像扭曲
        double dPhase = random.nextInt(DISTORT_FIVE + 1);

        // Pixel (i, j) moves right by sin(PI * j / height + dPhase) * distort, truncated, where
        // the phase is a whole number from 0 to 5. Example: height 40, j = 20, phase 0 and distort
        // 5 give sin(PI/2) = 1, so the pixel moves 5 pixels.
        for (int i = 0; i < width; i ++) {

            for (int j = 0; j < height; j ++) {
                double x = PI * j / height + dPhase;
                double dy = Math.sin(x);

                // 取得当前点的rgb(扭曲)
                int oX = i + (int) (dy * distort);
                int oY = j;

                int rgb = canvas.getRGB(i, j);

                // Pixels pushed past either edge are dropped. Rows never move vertically.
                if (oX >= 0 && oX < width) {
                    newBufferedImage.setRGB(oX, oY, rgb);
                }
            }
        }
        return newBufferedImage;
    }

    @Override
    protected void drawNoisePoints(BufferedImage canvas) {
        if (enableNoises) {
            Graphics2D g2D = canvas.createGraphics();

            int[] noiseColor = new int[] { 0, NOISE_POINT_C_RANGE_END };
            // Example: a 120 by 40 canvas gets 0.05 * 120 * 40 = 240 points. Each is a zero-length
            // line with its own colour from 0..254 per channel.
            int area = (int) (NOISE_RATE * canvas.getWidth() * canvas.getHeight());

            for (int i = 0; i < area; i ++) {
                int xs = random.nextInt(canvas.getWidth());
                int ys = random.nextInt(canvas.getHeight());
                g2D.setColor(getColor(noiseColor));
                g2D.drawLine(xs, ys, xs, ys);
            }
            g2D.dispose();
        }
    }

    @Override
    protected void drawInterferenceLines(BufferedImage canvas) {
        if (enableInterference) {
            // Example: a 120 by 40 canvas gets 4 horizontal and 12 vertical lines. A side shorter
            // than 10 pixels gets no lines in that direction.
            Graphics2D g2D = canvas.createGraphics();

            // 拿到画布高度的1/10
            int interLines = canvas.getHeight() / DIVIDES;
            // 绘制水平干扰线
            for (int i = 0; i < interLines; i ++) {
                g2D.setStroke(getStroke());
                g2D.setColor(getRandColor(INTER_C_RANGE_START, INTER_C_RANGE_END));
                // Each horizontal line spans the full width between two random heights in
                // 0..height, so it may slope.
                g2D.drawLine(0,
                        createRandom(canvas.getHeight() + 1),
                        canvas.getWidth(),
                        createRandom(canvas.getHeight() + 1));
            }

            interLines = canvas.getWidth() / DIVIDES;
            // 绘制竖直干扰线
            for (int i = 0; i < interLines; i ++) {
                g2D.setStroke(getStroke());
                g2D.setColor(getRandColor(INTER_C_RANGE_START, INTER_C_RANGE_END));
                g2D.drawLine(createRandom(canvas.getWidth() + 1), 0,
                        createRandom(canvas.getWidth() + 1), canvas.getHeight());
            }
            g2D.dispose();
        }
    }

    /**
     * The stroke width is (0..29 + 1) / 16, which gives 0.0625 to 1.875 pixels.
     */
    private BasicStroke getStroke() {
        return new BasicStroke((float) ((createRandom(MIN_FONT_SIZE) + 1) / STROKE_FACTOR));
    }

    @Override
    protected void drawExpression(String expression, BufferedImage canvas,
            FontStrategy fontStrategy) {
        // 新建一个 2D图像渲染上下文
        Graphics2D g2D = canvas.createGraphics();

        // 获取 Font渲染上下文
        FontRenderContext frc = g2D.getFontRenderContext();

        char[] wordChars = expression.toCharArray();

        int len = wordChars.length;

        Font[] fonts = new Font[len];

        int[] charWidths = new int[len];

        int widthNeeded = 0;

        // Fonts are fetched once per character and stored, because the strategy may return a
        // different random font on each call. The stored font is reused for both measuring and
        // drawing.
        for (int i = 0; i < len; i ++) {
            fonts[i] = fontStrategy.getFont(i);
            // 创建GlyphVector对象, 字体是呈现字符的字形图像的形式
            GlyphVector gv = fonts[i].createGlyphVector(frc, new char[] { wordChars[i] });
            charWidths[i] = (int) gv.getVisualBounds().getWidth();

            widthNeeded += charWidths[i];
        }

        // 开始位置
        int startPosX = (canvas.getWidth() - widthNeeded) / (wordChars.length + 1);

        // The first character starts after one gap of (canvas width - total glyph width) / (len +
        // 1). Each later character starts after the previous glyph's width plus charSpace.
        // Example: width 120 and four 20-pixel glyphs give (120 - 80) / 5 = 8, then 8 + 20 + 10 =
        // 38 with a spacing of 10.
        for (int i = 0; i < wordChars.length; i ++) {
            // 新建仿射变换
            AffineTransform affineTransform = new AffineTransform();

            // 角度[-0.3, 0.3]，此角度是弧度值，换算成角度数约[-17, 17]之间
            affineTransform.rotate(enableRotation ? getRandomInRange(rotateRange) : 0,
                    startPosX + charWidths[i] / (double) TWO, canvas.getHeight() / (double) TWO);

            // setTransform replaces rather than adds to the transform, so each character turns
            // only about its own centre at mid-height. Earlier rotations do not accumulate.
            g2D.setTransform(affineTransform);

            // 字符颜色
            Color color = getRandColor(0, CHAR_C_RANGE_END);
            // getRandColor(0, 120) passes 121 to createRandom, so each channel lies in 0..120.
            g2D.setColor(color);

            // 设置字体
            g2D.setFont(fonts[i]);

            // 字符竖直居中: 基线位置为 (画布高度 + 字符升部高度)/2
            int startPosY = (int) (canvas.getHeight() + getCharTextAscent(frc,
                    wordChars[i], fonts[i])) / TWO;

            // 绘制单个文字
            g2D.drawString(Character.toString(wordChars[i]), startPosX, startPosY);

            startPosX = startPosX + charWidths[i] + charSpace;
        }
        g2D.dispose();
    }

    /**
     * The ascent places the baseline at (canvas height + ascent) / 2, which centres the
     * character's upper part vertically. Example: height 40 and ascent 30 give a baseline at 35.
     */
    private float getCharTextAscent(FontRenderContext frc, char ch, Font font) {
        LineMetrics lineMetrics = font.getLineMetrics(Character.toString(ch),
                frc);

        // 获取文字行首至基线的高度（升部高度）
        return lineMetrics.getAscent();
    }

    public void setEnableRotation(boolean enableRotation) {
        this.enableRotation = enableRotation;
    }

    public void setEnableNoises(boolean enableNoises) {
        this.enableNoises = enableNoises;
    }

    public void setEnableInterference(boolean enableInterference) {
        this.enableInterference = enableInterference;
    }

    public void setCharSpace(int charSpace) {
        this.charSpace = charSpace;
    }

    public void setDistort(int distort) {
        this.distort = distort;
    }
}
