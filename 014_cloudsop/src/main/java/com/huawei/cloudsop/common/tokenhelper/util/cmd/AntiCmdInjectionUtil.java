/*
 * Rejects command strings that contain shell metacharacters. A non-empty input is first
 * NFKC-normalized, then scanned with one precompiled pattern, and any match is logged and thrown
 * as AuthServiceException.
 */
package com.huawei.cloudsop.common.tokenhelper.util.cmd;

import com.huawei.cloudsop.common.tokenhelper.exception.AuthServiceException;

import java.text.Normalizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AntiCmdInjectionUtil
 *
 */
public final class AntiCmdInjectionUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(AntiCmdInjectionUtil.class);

    /**
     * Character class matching any one of $, &, |, <, >, ;, !, backtick or backslash; the doubled
     * escaping in the Java literal yields a single literal backslash in the class.
     */
    private static final Pattern ANTI_COMMAND_INJET_PATTERN = Pattern.compile("[$&|<>;!`\\\\]");

    private AntiCmdInjectionUtil() {

    }

    /**
     * check command injection
     *
     * @param commandStr commandStr
     * @throws AuthServiceException AuthServiceException
     */
    public static void checkCommandInjection(String commandStr) throws AuthServiceException {
        // Null and empty strings skip the check entirely and return without error.
        if (StringUtils.isNotEmpty(commandStr)) {
            // Normalizing before matching folds compatibility forms, such as fullwidth variants of
            // these symbols, into their ASCII characters so that the pattern catches them.
            String normalizeCommandStr = Normalizer.normalize(commandStr, Normalizer.Form.NFKC);
            Matcher matcher = ANTI_COMMAND_INJET_PATTERN.matcher(normalizeCommandStr);
            if (matcher.find()) {
                LOGGER.error("AntiCmdInjectionUtil >> checkCommandInjection error");
                throw new AuthServiceException("AntiCmdInjectionUtil >> checkCommandInjection error");
            }
        }
    }
}
