package com.huawei.bsp.config;

import java.util.Collection;
import java.util.Locale;

/**
 * 配置对象：名称、子配置和参数
 */
public interface Config {
    Collection<Config> getConfigs();

    Collection<Param> getParams();

    String getName();

    Config getConfig(String name);

    String getString(String name);

    String getString(String name, String def);

    int getInt(String name);

    int getInt(String name, int def);

    long getLong(String name);

    long getLong(String name, long def);

    double getDouble(String name);

    double getDouble(String name, double def);

    float getFloat(String name);

    float getFloat(String name, float def);

    boolean getBoolean(String name);

    boolean getBoolean(String name, boolean def);

    boolean contains(String name);

    Locale getLocale(String name);

    Locale getLocale(String name, Locale def);
}
