package com.huawei.baize.security.misc.csv;

/**
 * csv protect Method
 *
 */
public enum ProtectMethod {
    /**
     * Space with standard format
     */
    SPACE_WITH_STANDARD_FORMAT,
    /**
     * Space without standard format
     */
    SPACE_WITHOUT_STANDARD_FORMAT,
    /**
     * tab with standard format
     */
    TAB_WITH_STANDARD_FORMAT,
    /**
     * Tab without standard format
     */
    TAB_WITHOUT_STANDARD_FORMAT
}
