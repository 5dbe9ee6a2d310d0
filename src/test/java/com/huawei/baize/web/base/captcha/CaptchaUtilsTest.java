/*
 * Generates captchas through CaptchaUtils.ofSimpleCaptcha with a twelve-character dictionary. It
 * checks the answer, the image size and content, and PNG encoding, and that a height of 60 fails
 * once generation starts.
 */
package com.huawei.baize.web.base.captcha;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class CaptchaUtilsTest {
    /**
     * Contains no regex metacharacters, so it can be placed directly inside a character class
     * below.
     */
    private static final String DICT = "ABCDEFGH2345";

    @Test
    void generatesCaptchaImageForItsAnswer() throws Exception {
        // Height 40 and four characters, with fonts, interference, distortion, rotation and
        // character spacing all turned on.
        Captcha captcha = CaptchaUtils.ofSimpleCaptcha(40, 4, DICT.toCharArray())
            .fontStrategy(true, true).enableInterference(true, true)
            .distort(5).enableRotation(true).charSpace(5).generateCaptcha();

        // The answer must be exactly four dictionary characters; for this captcha the expression
        // equals the answer.
        assertTrue(captcha.getAnswer().matches("[" + DICT + "]{4}"), captcha.getAnswer());
        assertEquals(captcha.getExpression(), captcha.getAnswer());
        BufferedImage image = captcha.getImage();
        // The same 120 × 40 size bounds the getRGB scan below.
        assertEquals(120, image.getWidth());
        assertEquals(40, image.getHeight());
        // More than two distinct pixel colours is taken as proof that something beyond a
        // background and one colour was drawn.
        assertTrue(Arrays.stream(image.getRGB(0, 0, 120, 40, null, 0, 120)).distinct().count() > 2,
            "something is drawn");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        assertTrue(ImageIO.write(image, "png", png));
        assertTrue(png.size() > 0);
    }

    @Test
    void heightOutOfRangeIsRefused() {
        // Configuring height 60 succeeds; the refusal only comes from generateCaptcha, and its
        // message must mention height.
        ConfigurableSimpleTextCaptchaService service =
            CaptchaUtils.ofSimpleCaptcha(60, 4, DICT.toCharArray()).fontStrategy(false, false);
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, service::generateCaptcha);
        assertTrue(e.getMessage().contains("height"), e.getMessage());
    }
}
