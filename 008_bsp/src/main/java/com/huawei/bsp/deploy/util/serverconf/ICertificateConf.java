/*
 * Contract for looking up one property of a named certificate file.
 */
package com.huawei.bsp.deploy.util.serverconf;

public interface ICertificateConf {
    public static final String TYPE_INTERNAL = "internal";

    String getProperty(String filename, String property);
}
