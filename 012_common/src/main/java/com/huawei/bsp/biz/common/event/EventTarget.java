/*
 * REST path prefixes, version v1, for the ssm and priv platform services.
 */
package com.huawei.bsp.biz.common.event;

public class EventTarget {
    public static final String SSM = "/plat/ssm/v1";
    public static final String PRIV = "/plat/priv/v1";
}
