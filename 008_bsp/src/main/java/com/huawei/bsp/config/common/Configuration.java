/*
 * Base for configuration items, carrying an enable flag that stays true until it is set.
 */
package com.huawei.bsp.config.common;

/**
 * 配置项基类：配置是否启用。
 */
public class Configuration {
    private boolean enable = true;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
