/*
 * Event identifier string constants, grouped by dotted prefix into priv, ssm and user events.
 */
package com.huawei.bsp.biz.common.event;

public interface EventID {

    String PRIV_STATICPRIV_MODIFY = "priv.static_priv.modify";
    String PRIV_ROLE_MODIFY = "priv.role.modify";
    String SSM_SESSION_INVALID = "ssm.session.invalid";
    String USER_ROLE_DELETE = "user.role.del";
    /**
     * These two use a camel-case "role4Oper" segment, unlike the rest, and must be matched exactly
     * as written.
     */
    String USER_ROLE_OPER_UPDATE = "user.update.role4Oper";
    String USER_ROLE_OPER_BATCH_DEL = "user.batch.del.role4Oper";
    String USER_ROLE_REL_MODIFY = "user.role_rel.modify";
    String USER_USER_DELETE = "user.user.del";
    String USER_USER_STOP = "user.user.stop";
    String USER_TIMEPROF_LIMIT = "user.timeprof.limit";
    String USER_ACL_MODIFY = "user.acl.modify";
    // 重置账号取值范围
    String USER_VALUE_RESET = "user.value.reset";
    // 后台角色关联权限变更
    String USER_ROLE_MODIFY = "user.role.modify";
    String USER_SESSION_DEL = "user.session.del";

}
