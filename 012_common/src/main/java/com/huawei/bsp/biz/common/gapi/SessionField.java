package com.huawei.bsp.biz.common.gapi;

/**
 * Key naming is mixed: snake_case, camelCase, and "csrf" for TICKET. Use these constants rather
 * than literals.
 */
public interface SessionField {
    // 创建时间
    String VISIT_TIME = "visit_time";

    // 上次活动时间
    String ACTIVE_TIME = "active_time";

    // 会话状态
    String STATUS = "status";

    // 是否使能超时检查
    String IDLE_TIME_ENABLE = "idleTime_enable";

    // 超时时间
    String IDLE_TIME = "idleTime";

    // 用户ID
    String USERID = "userId";

    // 用户名称
    String USERNAME = "userName";

    // 角色id
    String ROLEID = "roleId";

    // 终端
    String TERMINAL = "terminal";

    // 类型
    String TYPE = "type";

    // 用户会话的csrf，存在于用户会话
    String TICKET = "csrf";

}
