/*
 * Fills an object's declared fields from a Properties set by matching each field name to a
 * property key and converting the text according to the field's type through reflection. A map
 * from field name to a loaded flag is built first and marked as each field is set. It is then
 * scanned, and any field left without a value is logged as a warning. Reflection failures are
 * logged and rethrown as AamServiceException.
 */
package com.huawei.raft.utils;

import com.huawei.aamonitor.exception.AamServiceException;
import com.huawei.aamonitor.server.config.EtcdParamConfigs;
import com.huawei.baize.base.reflect.BeanReflectUtils;

import java.lang.reflect.Field;
import java.security.PrivilegedActionException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 将配置文件传入属性类中的工具类
 */
public final class ConfigLoadUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(EtcdParamConfigs.class);

    private ConfigLoadUtils() {
    }

    /**
     * 根据配置文件属性，给各项参数赋值
     *
     * @param properties 配置文件
     * @param configObj  待赋值对象
     */
    public static void initConfigFromProperties(Properties properties, Object configObj) throws AamServiceException {
        // Every declared field, static or not, starts as unloaded; fields inherited from
        // superclasses are not included.
        Map<String, Boolean> loadMap = initLoadMap(configObj);

        for (Field field : configObj.getClass().getDeclaredFields()) {
            propGet(field.getName(), properties, configObj, loadMap);
        }

        logUnloadedFields(loadMap);
    }

    private static Map<String, Boolean> initLoadMap(Object configObj) {
        Map<String, Boolean> loadMap = new ConcurrentHashMap<>();
        for (Field field : configObj.getClass().getDeclaredFields()) {
            loadMap.put(field.getName(), Boolean.FALSE);
        }
        return loadMap;
    }

    private static void logUnloadedFields(Map<String, Boolean> loadMap) {
        List<String> unloadedFields = loadMap.entrySet().stream()
                .filter(field -> !field.getValue())
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
        if (!unloadedFields.isEmpty()) {
            LOGGER.warn("it still remains fields not initialized!!! fields are:[{}]", unloadedFields);
        }
    }

    private static void propGet(String fieldName, Properties properties, Object configObj, Map<String, Boolean> loadMap)
            throws AamServiceException {
        String propValue = properties.getProperty(fieldName);
        try {
            // A missing or empty property returns before updateLoadMap, so the field keeps its
            // current value and stays marked unloaded.
            if (StringUtils.isEmpty(propValue)) {
                return;
            } else {
                // Dispatch is on the simple type name. Only String, int/Integer, long and
                // boolean/Boolean are handled, so a boxed Long falls through to default.
                switch (BeanReflectUtils.getFieldType(configObj.getClass(), fieldName).getSimpleName()) {
                    case "String":
                        BeanReflectUtils.setFieldValue(configObj, fieldName, propValue);
                        break;
                    case "int":
                    case "Integer":
                        // A non-numeric value throws NumberFormatException, which is not caught
                        // here and leaves later fields unprocessed.
                        BeanReflectUtils.setFieldValue(configObj, fieldName, Integer.valueOf(propValue));
                        break;
                    case "long":
                        BeanReflectUtils.setFieldValue(configObj, fieldName, Long.valueOf(propValue));
                        break;
                    case "boolean":
                    case "Boolean":
                        // Only the exact strings "true" and "True" give true; anything else,
                        // including "TRUE" or "yes", sets false.
                        BeanReflectUtils.setFieldValue(configObj, fieldName, Arrays.asList("true", "True").contains(propValue));
                        break;
                    // IllegalStateException is not a PrivilegedActionException, so it leaves this
                    // method unwrapped.
                    default:
                        throw new IllegalStateException("Unexpected type when loading etcd properties. value: " +
                                BeanReflectUtils.getFieldType(configObj.getClass(), fieldName).getSimpleName());
                }
            }
            updateLoadMap(fieldName, propValue, configObj, loadMap);
        } catch (PrivilegedActionException e) {
            String errorMsg = String.format(Locale.ROOT, "failed to load field [%s], loaded value:[%s], error:[%s]",
                    fieldName, propValue, e.getClass());
            LOGGER.error(errorMsg);
            throw new AamServiceException(errorMsg);
        }
    }

    private static void updateLoadMap(String fieldName, String propValue, Object configObj, Map<String, Boolean> loadMap) {
        // A field already marked true is logged with its current value before the map entry is set
        // again; if reading that value fails, only an error is logged.
        if (loadMap.get(fieldName)) {
            try {
                LOGGER.warn("[{}] is trying to be re-loaded as [{}]!!! original value:[{}], probably due to wrong reload!!",
                        fieldName, propValue, BeanReflectUtils.getFieldValue(configObj, fieldName));
            } catch (IllegalAccessException | PrivilegedActionException e) {
                LOGGER.error("unloaded field [{}], while it's marked as loaded in loadMap", fieldName);
            }
        }
        // Because marking happens after the type switch, a value counts as loaded only once
        // setFieldValue has returned normally.
        loadMap.put(fieldName, true);

        LOGGER.info("[{}}] succeeded to load [{}] as [{}]", configObj.getClass().getSimpleName(), fieldName, propValue);
    }

}
