/*
 * Extends AuditLog with who performed an operation, from where and on what, taken from the HTTP
 * request and the intercepted method's arguments. Each init override first lets AuditLog set the
 * type, operation, source, level and time. It then calls commonInitProperties, which resolves the
 * user, the client address and the localized target, and parses a user or tenant token through the
 * PKI adapter to get the project and domain. toString, equals and hashCode extend the parent's
 * versions with the fields declared here.
 */
package com.huawei.bsp.biz.audit.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.huawei.bsp.biz.audit.ann.Audit;
import com.huawei.bsp.biz.audit.ann.AuditResult;
import com.huawei.bsp.biz.audit.ann.LogSeverity;
import com.huawei.bsp.biz.audit.api.AdapterFactory;
import com.huawei.bsp.biz.audit.util.LocaleUtil;
import com.huawei.bsp.biz.util.HttpUtil;
import com.huawei.bsp.biz.util.SessionUtil;
import com.huawei.bsp.deploy.util.SystemUtil;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.common.HttpContext;
import com.huawei.cloudsop.sys.util.i18n.MessageUtil;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OperationLog extends AuditLog {
    private static final Logger LOGGER = LoggerFactory.getLogger(OperationLog.class);
    /**
     * Read once when the class loads. Boolean.parseBoolean is true only for a case-insensitive
     * "true", so any other value, including null, turns SaaS mode off for the life of the class.
     */
    private static final boolean IS_ENABLE_SAAS =
            Boolean.parseBoolean(SystemUtil.getenv("enableSaasMode"));

    /**
     * Holds the operator's user name: both the constructor and getUserId store a name here.
     */
    protected String userId;

    /**
     * The client address, taken from the request by HttpUtil.getRemoteAddr.
     */
    protected String terminal;

    protected String targetObj;

    protected String targetObjSecond;

    /**
     * Set only through its setter; no init method fills it.
     */
    protected String logId;

    protected String domainName;

    /**
     * Set only through its setter; it is printed and compared but never derived here.
     */
    protected String maintenanceUser;
    
    public OperationLog() {
    }

    /**
     * The userName argument is stored as userId; the shared fields go through AuditLog's
     * constructor, which stamps the current time.
     */
    public OperationLog(String operation, LogSeverity level, String userName, String source,String terminal, String targetObj, AuditResult result) {
        super(operation, level, result, source);
        this.userId = userName;
        this.terminal = terminal;
        this.targetObj = targetObj;
    }

    /**
     * 初始化属性
     *
     * @param audit 注解
     */
    @Override
    public void initProperties(Audit audit, HttpContext context, Object[] args) {
        super.initProperties(audit, context, args);
        commonInitProperties(audit.target(), context, args, audit.userNameIndex());
    }

    /**
     * 初始化属性明细
     *
     * @param audit 审计配置
     */
    @Override
    public void initProperties(AuditConf audit, HttpContext context, Object[] args) {
        super.initProperties(audit, context, args);
        commonInitProperties(audit.getTarget(), context, args, audit.getUserNameIndex());
    }

    /**
     * 初始化安全属性明细
     *
     * @param audit 审计配置
     */
    @Override
    public void initSecurityProperties(AuditConf audit, HttpContext context, Object[] args) {
        super.initSecurityProperties(audit, context, args);
        commonInitProperties(audit.getTarget(), context, args, audit.getUserNameIndex());
    }

    /**
     * 初始化安全属性
     *
     * @param audit 注解
     */
    @Override
    public void initSecurityProperties(Audit audit, HttpContext context, Object[] args) {
        super.initSecurityProperties(audit, context, args);
        commonInitProperties(audit.target(), context, args, audit.userNameIndex());
    }

    /**
     * context must not be null, because its request is read unconditionally. userId is resolved
     * first because the tenant branch may rewrite it. When both tokens are present the user token
     * wins, and the tenant branch runs only when the user token is empty.
     */
    private void commonInitProperties(String target, HttpContext context, Object[] args, int index) {
        this.userId = getUserId(context, args, index);
        this.terminal = HttpUtil.getRemoteAddr(context.getHttpServletRequest());
        this.targetObj = MessageUtil.getMessage(target);
        this.targetObjSecond = MessageUtil.getMessage(target, LocaleUtil.getSecondLang());
        String userTokenStr = HttpUtil.getUserToken(context.getHttpServletRequest());
        String tenantTokenStr = HttpUtil.getTenantToken(context.getHttpServletRequest());
        if (!StringUtils.isEmpty(userTokenStr)) {
            try {
                // The text returned by pkiCms2Plain is parsed as JSON. A ServiceException is
                // logged and leaves project and domain unset, but a JSONException from parsing is
                // not caught here and reaches the caller.
                String userTokenParseStr = AdapterFactory.getPki().pkiCms2Plain(userTokenStr, true);
                getUserTokenId(userTokenParseStr);
            } catch (ServiceException e) {
                LOGGER.error("parse Token error.");
            }
        } else if (!StringUtils.isEmpty(tenantTokenStr)) {
            try {
                // A tenant user name written with slashes keeps only its second segment:
                // "t1/alice" becomes "alice", and "a/b/c" becomes "b".
                if (userId != null && userId.contains("/")) {
                    String[] userNameArray = userId.split("/");
                    userId = userNameArray[1];
                }
                String tenantToken = AdapterFactory.getPki().pkiCms2Plain(tenantTokenStr, true);
                getTenantTokenId(tenantToken);
            } catch (ServiceException e) {
                LOGGER.error("get domainID by session attrs in tenancy failure");
            }
        }
    }

    /**
     * Sets project from project.id, for example {"project":{"id":"p1"}} gives p1. In SaaS mode it
     * also reads the domain from the same token's top-level user object.
     */
    private void getUserTokenId(String userToken) {
        if (!StringUtils.isEmpty(userToken)) {
            JSONObject tokenJson = fromObject(userToken);
            if (!tokenJson.isEmpty()) {
                JSONObject projectJson = tokenJson.getJSONObject("project");
                if (projectJson != null && !projectJson.isEmpty()) {
                    String project = projectJson.getString("id");
                    setProject(project);
                }
                if (IS_ENABLE_SAAS) {
                    parseDomainByToken(tokenJson);
                }
            }
        }
    }

    /**
     * The tenant token wraps its content in a token object, so the domain is read from
     * token.user.domain whether or not SaaS mode is on.
     */
    private void getTenantTokenId(String tenantToken) {
        if (!StringUtils.isEmpty(tenantToken)) {
            JSONObject tokenWholeJson = fromObject(tenantToken);
            if (!tokenWholeJson.isEmpty()) {
                JSONObject tokenJson = tokenWholeJson.getJSONObject("token");
                parseDomainByToken(tokenJson);
            }
        }
    }

    /**
     * Walks user, then domain, and stops quietly at any level that is missing or empty. Example:
     * {"user":{"domain":{"id":"d1","name":"ops"}}} sets domainId to d1 and domainName to ops.
     * Without a domain object, both fields keep their previous values.
     */
    private void parseDomainByToken(JSONObject tokenJson) {
        if (tokenJson != null && !tokenJson.isEmpty()) {
            JSONObject userJson = tokenJson.getJSONObject("user");
            if (userJson != null && !userJson.isEmpty()) {
                JSONObject domainJson = userJson.getJSONObject("domain");
                if (domainJson != null && !domainJson.isEmpty()) {
                    domainId = domainJson.getString("id");
                    domainName = domainJson.getString("name");
                }
            }
        }
    }

    /**
     * A null parse result becomes an empty object, so callers can test isEmpty without a null
     * check. Malformed input is logged by exception class name only and rethrown as a new
     * JSONException without the cause.
     */
    private JSONObject fromObject(String content) {
        try {
            JSONObject result = JSON.parseObject(content);
            return result == null ? new JSONObject() : result;
        } catch (JSONException e) {
            LOGGER.error("Json data invalid from object: {}", e.getClass().getName());
            throw new JSONException("Json data invalid from object.");
        }
    }

    /**
     * Resolution order is: the 1-based argument at index when index is positive, otherwise the
     * request's user name, and then the session's userName attribute if the result is still empty.
     * Example: index 2 with args ["x", "bob"] gives "bob". Index 3 with two arguments logs an
     * error and falls back to the session.
     */
    private String getUserId(HttpContext context, Object[] args, int index) {
        String peopleId = null;
        if (index > 0) {
            if (args != null && args.length >= index) {
                // A null argument becomes empty text, so the lookup moves on to the session.
                peopleId = Objects.toString(args[index - 1], "");
            } else {
                LOGGER.error("userNameIndex set error, can't get username");
            }
        } else {
            peopleId = HttpUtil.getUserName(context.getHttpServletRequest());
        }
        if (StringUtils.isEmpty(peopleId)) {
            try {
                String sessionId = HttpUtil.getSessionId(context.getHttpServletRequest());
                List<String> attrs = SessionUtil.getSessionAttr(sessionId, new String[] {"userName"});
                // Only userName is requested, so the first element of the returned list is that
                // attribute.
                peopleId = attrs.get(0);
            } catch (ServiceException ex) {
                LOGGER.error("get username by session attrs failure");
            }
        }
        return peopleId;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Prints this class's fields plus hostName inside brackets, followed by AuditLog's text,
        // which includes the second-language fields only for SECURITY records.
        sb.append("[")
                .append(userId).append(", ")
                .append(terminal).append(", ")
                .append(targetObj).append(", ")
                .append(targetObjSecond).append(", ")
                .append(logId).append(", ")
                .append(hostName).append(", ")
                .append(domainName).append(", ")
                .append(maintenanceUser).append(", ")
                .append(super.toString())
                .append("]");
        return sb.toString();
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof OperationLog)) {
            return false;
        }
        OperationLog other = (OperationLog) o;
        // canEqual lets a subclass that overrides it refuse equality with a plain OperationLog,
        // which keeps equals symmetric.
        if (!other.canEqual(this)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        if (!Objects.equals(getUserId(), other.getUserId())) {
            return false;
        }
        if (!Objects.equals(getTerminal(), other.getTerminal())) {
            return false;
        }
        if (!Objects.equals(getTargetObj(), other.getTargetObj())) {
            return false;
        }
        if (!Objects.equals(getTargetObjSecond(), other.getTargetObjSecond())) {
            return false;
        }
        if (!Objects.equals(getLogId(), other.getLogId())) {
            return false;
        }
        if (!Objects.equals(getDomainName(), other.getDomainName())) {
            return false;
        }
        return Objects.equals(getMaintenanceUser(), other.getMaintenanceUser());
    }

    protected boolean canEqual(final Object other) {
        return other instanceof OperationLog;
    }

    @Override
    public int hashCode() {
        // Each field is folded in as result * 59 plus its hash, and a null field adds 43. For
        // example, starting from r, a null userId gives r * 59 + 43 before terminal is folded in.
        final int prime = 59;
        int result = super.hashCode();
        String userIdValue = getUserId();
        result = result * prime + (userIdValue == null ? 43 : userIdValue.hashCode());
        String terminalValue = getTerminal();
        result = result * prime + (terminalValue == null ? 43 : terminalValue.hashCode());
        String targetObjValue = getTargetObj();
        result = result * prime + (targetObjValue == null ? 43 : targetObjValue.hashCode());
        String targetObjSecondValue = getTargetObjSecond();
        result = result * prime + (targetObjSecondValue == null ? 43 : targetObjSecondValue.hashCode());
        String logIdValue = getLogId();
        result = result * prime + (logIdValue == null ? 43 : logIdValue.hashCode());
        String domainNameValue = getDomainName();
        result = result * prime + (domainNameValue == null ? 43 : domainNameValue.hashCode());
        String maintenanceUserValue = getMaintenanceUser();
        result = result * prime + (maintenanceUserValue == null ? 43 : maintenanceUserValue.hashCode());
        return result;
    }

    public String getUserId() {
        return userId;
    }

    public String getTerminal() {
        return terminal;
    }

    public String getTargetObj() {
        return targetObj;
    }

    public String getTargetObjSecond() {
        return targetObjSecond;
    }

    public String getLogId() {
        return logId;
    }

    public String getDomainName() {
        return domainName;
    }

    public String getMaintenanceUser() {
        return maintenanceUser;
    }

    public void setUserId(final String userId) {
        this.userId = userId;
    }

    public void setTerminal(final String terminal) {
        this.terminal = terminal;
    }

    public void setTargetObj(final String targetObj) {
        this.targetObj = targetObj;
    }

    public void setTargetObjSecond(final String targetObjSecond) {
        this.targetObjSecond = targetObjSecond;
    }

    public void setLogId(final String logId) {
        this.logId = logId;
    }

    public void setDomainName(final String domainName) {
        this.domainName = domainName;
    }

    public void setMaintenanceUser(final String maintenanceUser) {
        this.maintenanceUser = maintenanceUser;
    }
}
