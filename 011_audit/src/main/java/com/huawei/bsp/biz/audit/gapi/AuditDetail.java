/*
 * Deprecated static wrapper that forwards get, set and clear of the detail value to AuditContext.
 */
package com.huawei.bsp.biz.audit.gapi;

@Deprecated
public final class AuditDetail {
    private AuditDetail() {
    }

    public static String getDetail() {
        return AuditContext.getDetail();
    }

    public static void setDetail(String detail) {
        AuditContext.setDetail(detail);
    }

    public static void clear() {
        AuditContext.clearDetail();
    }
}
