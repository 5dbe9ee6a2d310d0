package com.huawei.bsp.biz.audit.ann;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 该标签编写到业务代码中。是线上采集日志的入口
 * The label can be compiled into the service code. It is the entry for collecting logs online.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Audit {

    /**
     * 审计日志 类型
     * audit log type
     * 
     * @return 审计日志类型，默认OPERATION
     */
    AuditType type() default AuditType.OPERATION;

    /**
     * @return 日志的重要度，目前默认MINOR
     */
    LogSeverity serverity() default LogSeverity.MINOR;
    
    /**
     * 操作简述 (如删除委托)
     * brief operation description (such as delete delegate)
     * 
     * @return 操作简述
     */
    String operation() default "";

    /**
     * 操作类型 (如create、modify、delete等)
     * operation type (such as create, modify, delete, etc.)
     * 
     * @return 操作类型
     */
    String source();

    /**
     * 操作目的对象 (如委托)
     * Target of operation (such as delegations)
     * 
     * @return 操作目的对象
     */
    String target();

    /**
     * 用户名所在参数位置
     * User Name Index
     * @return 从0开始
     */
    int userNameIndex() default 0;
    
    /**
     * 字段转义配置
     * field escape config
     * 
     * @return 字段
     */
    String[] config4EscapeField() default {}; 
}
