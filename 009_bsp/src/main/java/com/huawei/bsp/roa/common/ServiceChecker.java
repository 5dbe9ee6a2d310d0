package com.huawei.bsp.roa.common;

import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.bsp.roa.exception.ROAException;
import com.huawei.bsp.roa.exception.builder.ROAExceptionBuilder;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public final class ServiceChecker {

    /**
     * The whole string must be 1 to 100 letters, digits, underscores or dots.
     */
    private static final Pattern PATTERN = Pattern.compile("[a-zA-Z_.0-9]{1,100}");

    /**
     * Matches either "/" alone, or "/" followed by up to 1023 word, dot, brace, colon, equals,
     * slash or hyphen chars that does not end in "/". Example: "/rest/{id}" passes and "/rest/"
     * fails.
     */
    private static final Pattern CHARSET_REG =
        Pattern.compile("(^/[\\.\\w\\{\\}:=/-]{0,1023}(?<!/)$)|/");

    private ServiceChecker() {
    }

    /**
     * check input characters
     * 
     * @param target the value to check
     * @return true if the value is allowed
     */
    public static boolean checkTarget(final String target) {
        if (StringUtils.isNotBlank(target)) {
            Matcher matcher = PATTERN.matcher(target);
            return matcher.matches();
        }
        return false;
    }

    /**
     * check url pattern
     * 
     * @param path the path to check
     * @return true if the path is allowed
     */
    public static boolean checkWebappPath(final String path) {
        if (StringUtils.isNotBlank(path)) {
            Matcher matcher = CHARSET_REG.matcher(path);
            if (!matcher.matches()) {
                return false;
            }

            // The regex allows "//", so "/a//b" is rejected here.
            if (path.indexOf("//") > -1) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * check CommonResource Path
     * 
     * @param path path relative to the application root
     * @return canonicalpath
     * @throws ROAException if the path can't be resolved or is not a directory
     */
    public static String checkCommonResourcePath(final String path) throws ROAException {
        // The path is resolved against the application root. The canonical form removes ".."
        // segments.
        String home = DefaultEnvUtil.getAppRoot();
        File webAppDir = new File(home, path);
        String tempPath = path;
        try {
            tempPath = webAppDir.getCanonicalPath();

        } catch (IOException e) {
            throw ROAExceptionBuilder.build(0,
                "CommonResourcePath exception,path=" + path, e);
        }
        if (webAppDir.exists() && webAppDir.isDirectory()) {
            return tempPath;
        } else {
            throw ROAExceptionBuilder.build(0, "not found file ,path=" + path,
                null);
        }
    }

    /**
     * check webapp.location exist
     * 
     * @param webAppLocation the web app location
     * @return true if the location is absolute or exists under the application root
     */
    public static boolean isExistWebAppLocation(final String webAppLocation) {
        File webAppDir = new File(webAppLocation);
        // An absolute location is accepted without checking that it exists.
        if (!webAppDir.isAbsolute()) {
            String home = DefaultEnvUtil.getAppRoot();
            File webapp = new File(home, webAppLocation);
            return webapp.exists();
        } else {
            return true;
        }
    }

}
