/*
 * Makes a captcha image, saves it as PNG and prints its answer and size. It then prints results
 * from the IPv4 and IPv6 prefix, scope, compression and CIDR-overlap helpers and from the unicast
 * and multicast MAC checks.
 */
package examples;

import com.huawei.baize.web.base.captcha.Captcha;
import com.huawei.baize.web.base.captcha.CaptchaUtils;
import com.huawei.baize.web.base.ipaddress.AddressCompressUtils;
import com.huawei.baize.web.base.ipaddress.AddressOperateUtils;
import com.huawei.baize.web.base.ipaddress.AddressScopeUtils;
import com.huawei.baize.web.base.ipaddress.CidrCheckUtils;
import com.huawei.baize.web.base.mac.MacCheckUtils;

import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * 007_base: a captcha written as a PNG (path: first argument, default target/captcha.png), IP and MAC utilities.
 */
public final class WebBaseExample {
    private WebBaseExample() {
    }

    public static void main(String[] args) throws Exception {
        // Headless mode is set before any image is drawn, so rendering needs no display.
        System.setProperty("java.awt.headless", "true");
        // The options are applied in chain order, and generateCaptcha then produces both the image
        // and its answer.
        Captcha captcha = CaptchaUtils.ofSimpleCaptcha(40, 5, "ABCDEFGHJKMNPQRSTUVWXY345678".toCharArray())
            .fontStrategy(true, true).enableInterference(true, true)
            .distort(5).enableRotation(true).charSpace(5).generateCaptcha();
        File png = new File(args.length > 0 ? args[0] : "target/captcha.png");
        // getAbsoluteFile keeps getParentFile from being null for a bare name like captcha.png,
        // and mkdirs creates any missing directories.
        png.getAbsoluteFile().getParentFile().mkdirs();
        ImageIO.write(captcha.getImage(), "png", png);
        System.out.println("captcha answer " + captcha.getAnswer() + ", " + captcha.getImage().getWidth() + "x"
            + captcha.getImage().getHeight() + " image written to " + png.getPath());

        System.out.println("prefix of 192.168.1.77/24: " + AddressOperateUtils.getPrefixFromIpv4("192.168.1.77/24"));
        System.out.println("scope of 10.0.8.1/21: " + Arrays.toString(AddressScopeUtils.getIpv4Scope("10.0.8.1/21")));
        System.out.println("2001:0db8:0:0:0:0:0:0001 compressed: "
            + AddressCompressUtils.compressIpv6("2001:0db8:0:0:0:0:0:0001"));
        // /48 keeps the first three 16-bit groups, 2001:db8:abcd.
        System.out.println("prefix of 2001:db8:abcd:12::1/48: "
            + AddressOperateUtils.getPrefixFromIpv6("2001:db8:abcd:12::1/48"));
        System.out.println("10.0.0.0/8 overlaps 10.1.0.0/16: " + CidrCheckUtils.isCidrOverlap("10.0.0.0/8", "10.1.0.0/16"));
        // A clear low bit in the first octet, as in 00, marks unicast, while 01 below has it set,
        // which marks multicast.
        System.out.println("00:1A:2b:3c:4d:5e is a unicast MAC: " + MacCheckUtils.checkUnicastMac("00:1A:2b:3c:4d:5e"));
        System.out.println("01:00:5e:00:00:fb is a multicast MAC: " + MacCheckUtils.checkMulticastMac("01:00:5e:00:00:fb"));
    }
}
