/*
 * Keeps one process-wide table that maps an exception id to a replacement id. addExceptionMapping
 * fills the table, and mappingException looks an id up and throws an AuthServiceException carrying
 * the mapped id, or returns normally when nothing is registered. A mapping only takes effect for
 * lookups made after it is added.
 */
package com.huawei.cloudsop.common.tokenhelper.util;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.cloudsop.common.tokenhelper.exception.AuthServiceException;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ExceptionMapping {
    private static final OssLog LOGGER = OssLogFactory.getLogger(ExceptionMapping.class);

    /**
     * Shared by every caller through the static methods; adding the same exceptionId again
     * replaces its earlier target.
     */
    private static Map<String, String> omExceptionMapping = new HashMap<>();

    public static void addExceptionMapping(String exceptionId, String expectedExceptionId) {

        // A null or empty value on either side is skipped silently, so such a pair is never
        // stored.
        if (StringUtils.isNotEmpty(exceptionId) && StringUtils.isNotEmpty(expectedExceptionId)) {
            LOGGER.warn("exceptionId is {}, and expectedExceptionId is {}", exceptionId, expectedExceptionId);
            omExceptionMapping.put(exceptionId, expectedExceptionId);
        }
    }

    public static void mappingException(String exceptionId) throws AuthServiceException {
        // Unregistered ids, and null on a HashMap, give null here, so no exception is thrown.
        String expectedExceptionId = omExceptionMapping.get(exceptionId);
        if (StringUtils.isNotEmpty(expectedExceptionId)) {
            throw new AuthServiceException(expectedExceptionId, expectedExceptionId);
        }
    }
}
