/*
 * Narrows a flat Properties set to the keys under a dotted prefix, and copies properties onto bean
 * properties of the same name through Commons BeanUtils.
 */
package com.huawei.bsp.datasource.conf;

import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

import org.apache.commons.beanutils.BeanUtils;

/**
 * 配置项解析: 按前缀分组, 设置到bean属性
 */
public class PropertyParser {
    private final Properties properties;

    public PropertyParser(Properties properties) {
        this.properties = properties;
    }

    /**
     * 取出以prefix.开头的配置项
     *
     * @param prefix 前缀
     * @param strip 是否去掉前缀
     * @return 配置项
     */
    public Properties getPropertiesByGroup(String prefix, boolean strip) {
        Properties group = new Properties();
        // The trailing dot keeps prefix db from matching dbx.url; with strip, db.maxTotal=8
        // becomes maxTotal=8, and without it the key stays whole.
        String head = prefix + ".";
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith(head)) {
                group.setProperty(strip ? key.substring(head.length()) : key, properties.getProperty(key));
            }
        }
        return group;
    }

    /**
     * 取出以type.开头的配置项, 去掉前缀
     */
    public static Properties getProTypeProperty(Properties pro, String type) {
        return new PropertyParser(pro).getPropertiesByGroup(type, true);
    }

    /**
     * 把配置项设置到bean的同名属性, bean没有的属性忽略
     */
    public static void setBeanProperty(Object bean, Properties pro) {
        for (String key : pro.stringPropertyNames()) {
            try {
                // Values are passed as strings, and BeanUtils converts them to the property's
                // type.
                BeanUtils.setProperty(bean, key, pro.getProperty(key));
            } catch (IllegalAccessException | InvocationTargetException e) {
                // The first failing key ends the loop with an unchecked ConfException, and keys
                // after it are not set.
                throw new ConfException(e);
            }
        }
    }
}
