/*
 * Maps a protocol name to a span kind, ignoring case for the names it recognises.
 */
package com.huawei.talc.impl;

import java.util.Locale;

/**
 * 字段转换类
 */
public class Transfer {

    /**
     * protocolType字段转换成kind
     *
     * @param proto 协议类型
     * @return 转换后的字段
     */
    public static String protocolTypeTransferToKind(String proto) {
        // For example, "HTTP" gives "rest", "MySQL" gives "zenith", and "redis" comes back
        // unchanged. proto must not be null.
        if ("http".equals(proto.toLowerCase(Locale.ENGLISH))
                || "https".equals(proto.toLowerCase(Locale.ENGLISH))) {
            return "rest";
        } else if ("mysql".equals(proto.toLowerCase(Locale.ENGLISH))) {
            return "zenith";
        }
        return proto;
    }
}
