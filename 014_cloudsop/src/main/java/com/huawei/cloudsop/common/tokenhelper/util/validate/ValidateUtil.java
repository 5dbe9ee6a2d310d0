/*
 * Parameter checks that log the offending name through LogUtil.normalize and throw
 * AuthServiceException with the key "authentication.bad_param", plus helpers that flatten loosely
 * typed objects such as parsed JSON into string maps.
 */
package com.huawei.cloudsop.common.tokenhelper.util.validate;

import com.huawei.cloudsop.common.tokenhelper.exception.AuthServiceException;
import com.huawei.cloudsop.common.tokenhelper.util.log.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ValidateUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(ValidateUtil.class);

    private ValidateUtil() {
    }

    public static void assertNotNull(Object object, String name) throws AuthServiceException {
        if (object == null) {
            LOGGER.error("{} can't be null", LogUtil.normalize(name));
            throw new AuthServiceException("authentication.bad_param");
        }
    }

    /**
     * StringUtils.isEmpty rejects both null and "", but a blank string such as " " passes.
     */
    public static void assertNotEmpty(String param, String name) throws AuthServiceException {
        if (StringUtils.isEmpty(param)) {
            LOGGER.error("{} can't be null or empty", LogUtil.normalize(name));
            throw new AuthServiceException("authentication.bad_param");
        }
    }

    /**
     * 对象转换为Map
     *
     * @param object 待转换的对象
     * @return 返回转换的Map
     */
    public static Map<String, String> convertObjectToMap(Object object) {
        // Keys and values go through String.valueOf, so a null value becomes the text "null"; any
        // non-Map input, including null, yields an empty map.
        Map<String, String> result = new HashMap<>();
        if (object instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
                result.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }
        return result;
    }

    /**
     * 对象转换为List<Map<>>
     *
     * @param object 待转换的对象
     * @return 返回转换的List
     */
    public static List<Map<String, String>> convertObjectToList(Object object) {
        List<Map<String, String>> results = new ArrayList<>();
        // Each element becomes its own map and non-Map elements give empty maps instead of being
        // skipped, so [map, "x"] yields two maps; non-List input yields an empty list.
        if (object instanceof List) {
            for (Object obj : ((List<?>) object)) {
                results.add(convertObjectToMap(obj));
            }
        }
        return results;
    }
}
