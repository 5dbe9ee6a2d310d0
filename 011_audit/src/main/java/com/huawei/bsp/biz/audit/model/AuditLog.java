/*
 * Builds an audit record from either an Audit annotation or an AuditConf. Each init method sets
 * the type, resolves the operation and source message keys into both the default and the second
 * language, copies the severity and stamps the current time. The security variants do the same but
 * set AuditType.SECURITY, and that type also makes toString append the second-language operation,
 * destination user and detail. OperationLog overrides every init method, calls these first and
 * then adds fields taken from the request.
 */
package com.huawei.bsp.biz.audit.model;

import com.huawei.bsp.biz.audit.ann.Audit;
import com.huawei.bsp.biz.audit.ann.AuditResult;
import com.huawei.bsp.biz.audit.ann.AuditType;
import com.huawei.bsp.biz.audit.ann.LogSeverity;
import com.huawei.bsp.biz.audit.util.LocaleUtil;
import com.huawei.bsp.roa.common.HttpContext;
import com.huawei.cloudsop.sys.util.i18n.MessageUtil;

public class AuditLog extends AuditLogBase {

    protected LogSeverity level;

    public AuditLog() {
    }

    /**
     * dateTime gets the current epoch milliseconds here; type, the second-language fields and
     * detail stay unset.
     */
    public AuditLog(String operation, LogSeverity level, AuditResult result, String source) {
        this.operation = operation;
        this.level = level;
        this.dateTime = System.currentTimeMillis();
        this.result = result;
        this.source = source;
    }

    /**
     * The shared fields and the timestamp come from the four-argument constructor; only the two
     * extra fields are set here.
     */
    public AuditLog(String operation, String operationSecond, LogSeverity level, AuditResult result, String destUser, String source) {
        this(operation, level, result, source);

        this.operationSecond = operationSecond;
        this.destUser = destUser;
    }

    /**
     * 初始化属性
     *
     * @param audit 注解
     */
    public void initProperties(Audit audit, HttpContext context, Object[] args) {
        type = audit.type();
        setProperties(audit.operation(), audit.source(), audit.serverity());
    }

    /**
     * 初始化安全属性
     *
     * @param audit 注解
     */
    public void initSecurityProperties(Audit audit, HttpContext context, Object[] args) {
        type = AuditType.SECURITY;
        setProperties(audit.operation(), audit.source(), audit.serverity());
    }

    /**
     * Each key is looked up twice, once in the default locale and once in
     * LocaleUtil.getSecondLang(), filling the paired Second field. dateTime is reset here, so an
     * init call replaces any timestamp set by a constructor.
     */
    private void setProperties(String operation, String source, LogSeverity serverity) {
        this.operation = MessageUtil.getMessage(operation);
        this.operationSecond = MessageUtil.getMessage(operation, LocaleUtil.getSecondLang());
        this.source = MessageUtil.getMessage(source);
        this.sourceSecond = MessageUtil.getMessage(source, LocaleUtil.getSecondLang());
        this.level = serverity;
        this.dateTime = System.currentTimeMillis();
    }

    /**
     * 初始化属性明细
     *
     * @param audit 审计配置
     */
    public void initProperties(AuditConf audit, HttpContext context, Object[] args) {
        type = audit.getType();
        setProperties(audit.getOperation(), audit.getSource(), audit.getLevel());
    }

    /**
     * 初始化安全属性明细
     *
     * @param audit 审计配置
     */
    public void initSecurityProperties(AuditConf audit, HttpContext context, Object[] args) {
        type = AuditType.SECURITY;
        setProperties(audit.getOperation(), audit.getSource(), audit.getLevel());
    }

    /**
     * Makes Object.clone public; it returns a field-by-field copy, which is allowed because
     * AuditLogBase implements Cloneable.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public String toString() {
        StringBuilder ss = new StringBuilder();

        ss
                .append(operation).append(", ")
                .append(level).append(", ")
                .append(dateTime).append(", ")
                .append(source).append(", ")
                .append(sourceSecond).append(", ")
                .append(result).append(", ")
                .append(detail);

        // The second-language operation, destination user and second-language detail appear only
        // for SECURITY records; for any other type they are left out even when set.
        if (type == AuditType.SECURITY) {
            ss.append(", ")
                    .append(operationSecond).append(", ")
                    .append(destUser).append(", ")
                    .append(detailSecond);
        }
        return ss.toString();
    }

    public LogSeverity getLevel() {
        return level;
    }

    public void setLevel(LogSeverity level) {
        this.level = level;
    }

}
