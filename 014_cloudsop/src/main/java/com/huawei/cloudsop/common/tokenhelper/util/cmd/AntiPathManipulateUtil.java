/*
 * Rejects file paths that are empty or that contain relative traversal segments. Every rejection
 * is logged and thrown as AuthServiceException with the same message key, and a path that passes
 * simply returns.
 */
package com.huawei.cloudsop.common.tokenhelper.util.cmd;

import com.huawei.cloudsop.common.tokenhelper.exception.AuthServiceException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AntiPathManipulateUtil
 *
 */
public final class AntiPathManipulateUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(AntiPathManipulateUtil.class);

    private AntiPathManipulateUtil() {
    }

    /**
     * check if filePath is illegal
     *
     * @param filePath filePath
     * @throws AuthServiceException AuthServiceException
     */
    public static void checkFilePath(String filePath) throws AuthServiceException {
        if (StringUtils.isEmpty(filePath)) {
            LOGGER.error("AntiPathManipulateUtil >> checkFilePath >> filePath is empty");
            throw new AuthServiceException("authentication.bad_param");
        }

        // The substring tests catch "./", "../" and ".\" anywhere, e.g. "a/../b" or "x/./y", and
        // ".\" also covers "..\". The bare ".." and the trailing "/.." or "\.." forms are listed
        // separately because they have no following separator.
        if (filePath.contains("./") || filePath.contains("../") || filePath.contains(".\\")
            || "..".equals(filePath) || filePath.endsWith("/..") || filePath.endsWith("\\..")) {
            LOGGER.error("AntiPathManipulateUtil >> checkFilePath >> filePath has manipulation problem");
            throw new AuthServiceException("authentication.bad_param");
        }
    }
}
