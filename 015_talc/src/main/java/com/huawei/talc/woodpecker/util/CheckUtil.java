package com.huawei.talc.woodpecker.util;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * checks of values taken from requests
 */
public final class CheckUtil {
    private static final Pattern TRACE_BUSINESS = Pattern.compile("^[A-Za-z0-9_.:\\-]{1,128}$");

    private CheckUtil() {
    }

    /**
     * a trace business (feature id) from the request is used only when it is set and safe
     *
     * @param traceBusiness x-trace-business value
     * @return valid or not
     */
    public static boolean validateTraceBusiness(String traceBusiness) {
        return StringUtils.isNotEmpty(traceBusiness) && TRACE_BUSINESS.matcher(traceBusiness).matches();
    }
}
