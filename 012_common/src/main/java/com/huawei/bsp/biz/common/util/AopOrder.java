package com.huawei.bsp.biz.common.util;

/**
 * AOP order constant interface , can be implemented by the User.
 */
public interface AopOrder {
    /**
     * Privilege Order.
     */
    int PRIV_ORDER = 200;
    /**
     * AUDIT Order.
     */
    int AUDIT_ORDER = 100;
    /**
     * DataAccess Order.
     */
    int DATA_ACCESS_ORDER = 500;
    /**
     * Transaction Order.
     */
    int TRANSACTION_ORDER = 400;
    /**
     * DataSource Order.
     */
    int DATA_SOURCE_ORDER = 300;
    /**
     * Session Order.
     */
    int SESSION_ORDER = 600;
}
