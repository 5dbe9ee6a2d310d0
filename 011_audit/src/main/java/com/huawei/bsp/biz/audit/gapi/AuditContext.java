/*
 * Carries per-thread audit data for the current operation in static ThreadLocals: target user, two
 * detail strings, a log flag and an audit type. Code on one thread sets values that later code on
 * the same thread reads. clearAll removes everything and should run when the operation ends,
 * because a pooled thread would otherwise hand the previous task's values to the next one.
 */
package com.huawei.bsp.biz.audit.gapi;

import com.huawei.bsp.biz.audit.ann.AuditType;

import lombok.NonNull;

/**
 * @desc 审计内容
 */
public class AuditContext {
    private static final ThreadLocal<String> DEST_USER = new ThreadLocal<>();
    private static final ThreadLocal<String> DETAIL = new ThreadLocal<>();
    private static final ThreadLocal<String> DETAILSECOND = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> LOGORNOT = new ThreadLocal<>();
    private static final ThreadLocal<AuditType> AUDIT_TYPE = new ThreadLocal<>();

    private AuditContext() {
    }

    /**
     * 获取第二内容
     *
     * @return String
     */
    public static String getDetailSecond() {
        return DETAILSECOND.get();
    }

    /**
     * 设置第二内容
     *
     * @param detailSecond 第二内容
     */
    public static void setDetailSecond(String detailSecond) {
        DETAILSECOND.set(detailSecond);
    }

    /**
     * 获取审计内容
     *
     * @return String
     */
    public static String getDetail() {
        return DETAIL.get();
    }

    /**
     * 设置审计内容
     *
     * @param detail 审计内容
     */
    public static void setDetail(String detail) {
        DETAIL.set(detail);
    }

    /**
     * 获取是否审计
     *
     * @return boolean
     */
    public static boolean getLogOrNot() {
        // Returns true when the flag was never set on this thread or was cleared, so auditing
        // stays on unless it is explicitly turned off.
        return LOGORNOT.get() != null ? LOGORNOT.get() : true;
    }

    /**
     * 设置是否审计
     *
     * @param isLog 是否审计
     */
    public static void setLogOrNot(boolean isLog) {
        LOGORNOT.set(isLog);
    }

    /**
     * 获取目标用户
     *
     * @return String
     */
    public static String getDestUser() {
        return DEST_USER.get();
    }

    /**
     * 设置目标用户
     *
     * @param destUser 目标用户
     */
    public static void setDestUser(String destUser) {
        DEST_USER.set(destUser);
    }

    /**
     * 获取审计类型
     *
     * @return AuditType
     */
    public static AuditType getAuditType() {
        // Unlike the log flag, this returns null when no type has been set on this thread.
        return AUDIT_TYPE.get();
    }

    /**
     * 设置审计类型
     *
     * @param auditType 审计类型
     */
    public static void setAuditType(@NonNull AuditType auditType) {
        // Lombok's @NonNull inserts a check that throws NullPointerException for a null type.
        AUDIT_TYPE.set(auditType);
    }

    /**
     * clear
     */
    public static void clearAll() {
        DEST_USER.remove();
        DETAIL.remove();
        DETAILSECOND.remove();
        LOGORNOT.remove();
        AUDIT_TYPE.remove();
    }

    /**
     * clear
     */
    public static void clearDestUser() {
        DEST_USER.remove();
    }

    /**
     * clear
     */
    public static void clearDetail() {
        DETAIL.remove();
    }

    /**
     * clear
     */
    public static void clearLogOrNot() {
        LOGORNOT.remove();
    }

    /**
     * clear
     */
    public static void clearAuditType() {
        AUDIT_TYPE.remove();
    }

}
