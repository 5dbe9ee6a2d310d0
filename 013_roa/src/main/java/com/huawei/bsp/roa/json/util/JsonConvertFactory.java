/*
 * Picks one JSON converter when the class loads. The class name is read from SystemUtil under key
 * rest.jsonConvert, with DefaultJsonConvert as the default. That class is created by reflection
 * and kept only if it is a JsonConvert. Both getters return that shared instance.
 */
package com.huawei.bsp.roa.json.util;

import com.huawei.bsp.deploy.util.SystemUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.roa.json.JsonConvert;
import com.huawei.bsp.roa.json.JsonConvertExt;
import com.huawei.bsp.roa.json.impl.DefaultJsonConvert;

public class JsonConvertFactory {
    private static final OssLog LOGGER = OssLogFactory.getLogger(JsonConvertFactory.class);

    /**
     * Stays null if loading fails or the class is not a JsonConvert.
     */
    private static JsonConvert restJsonConvert = null;

    static {
        try {
            Object object = Class.forName(
                    SystemUtil.getProperty("rest.jsonConvert", DefaultJsonConvert.class.getName())).newInstance();

            if (object instanceof JsonConvert) {
                restJsonConvert = (JsonConvert) object;
            } else {
                LOGGER.error("rest.jsonConvert is not instance of JsonConvert.class, class name is {}",
                        object.getClass().getName());
            }
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
            LOGGER.error("get restJsonConvert error: {}.", e.getClass().getName());
        }
    }

    public static JsonConvert getRestJsonConvert() {
        return restJsonConvert;
    }

    public static JsonConvertExt getRestJsonConvertExt() {
        // Throws ClassCastException if the converter does not implement JsonConvertExt.
        return (JsonConvertExt) restJsonConvert;
    }
}
