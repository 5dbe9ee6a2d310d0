/*
 * Prints one result from each 004_base helper in turn, and each call is independent of the others.
 * The last step runs the external command uname -s, so its output depends on the host.
 */
package examples;

import com.huawei.baize.base.commands.process.ProcessResult;
import com.huawei.baize.base.commands.process.ProcessUtils;
import com.huawei.baize.base.math.SecureRandomUtils;
import com.huawei.baize.base.math.calculator.Calculator;
import com.huawei.baize.base.regex.RegexValidUtils;
import com.huawei.baize.base.string.AnonymizeUtils;
import com.huawei.baize.base.string.StringCheckUtils;

/**
 * Example of 004_base: calculator, string checks, regex validation, random strings and the process runner.
 */
public final class BaseExample {
    private BaseExample() {
    }

    public static void main(String[] args) throws Exception {
        System.out.println("1+2*3 = " + Calculator.calculate("1+2*3"));
        // Comparisons and logic go through the same calculator: (1+2)*3 is 9, so both 9 > 8 and 2
        // == 2 are true.
        System.out.println("(1+2)*3 > 8 && 2 == 2 -> " + Calculator.calculate("(1+2)*3 > 8 && 2 == 2"));
        System.out.println("contains Chinese '你好 world': " + StringCheckUtils.containsChineseChar("你好 world"));
        System.out.println("email a.b@example.com valid: " + RegexValidUtils.checkEmail("a.b@example.com"));
        System.out.println("anonymized 13812345678: " + AnonymizeUtils.anonymize("13812345678", 4));
        System.out.println("random: " + SecureRandomUtils.getRandomAlphaNumericString(12));
        // getStdout is typed ProcessResult here and is printed through its toString.
        ProcessResult out = ProcessUtils.run("uname", "-s").getStdout();
        System.out.println("uname -s: " + out);
    }
}
