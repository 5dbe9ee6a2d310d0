/*
 * Sanitizes strings before they reach logs and audit records, resolves the client address of an
 * HTTP request, and sends audit entries either to the AuditLog recorder or by REST POST to one of
 * three audit endpoints. The request-based entry points first log the forwarded address chain,
 * then stamp the item with a validated client IP, then record or post it. The three POST methods
 * share getRestfulParametes, which converts the item to an AuditLogModel and passes it to
 * constructRestParameters for headers and a JSON body. Failures are logged and not returned to the
 * caller.
 */
package com.huawei.cloudsop.common.tokenhelper.util.log;

import com.huawei.bsp.biz.trail.AuditItem;
import com.huawei.bsp.biz.trail.AuditItemEx;
import com.huawei.bsp.biz.trail.AuditLog;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.util.clientsdk.JsonUtil;
import com.huawei.bsp.roa.util.restclient.RestfulParametes;
import com.huawei.bsp.roa.util.restclient.RestfulResponse;
import com.huawei.cloudsop.common.tokenhelper.util.rpc.RestHelper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public final class LogUtil {
    /**
     * Matches a single CR or a single LF, so a CRLF pair counts as two matches.
     */
    public static final Pattern CRLN_PATTERN = Pattern.compile("\r|\n");

    public static final Pattern SEPERATE_PATTERN = Pattern.compile(",");

    public static final String X_REAL_CLIENT_ADDR = "x-real-client-addr";

    public static final String UNKNOWN_IP = "Unknown IP";

    public static final String IP_REGEX = "(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}";

    public static final Pattern IP_PATTERN = Pattern.compile(IP_REGEX);

    public static final String X_REQ_FROM = "x-reqfrom";

    public static final String ER = "er";

    private static final OssLog LOGGER = OssLogFactory.getLogger(LogUtil.class);

    /**
     * Unlike CRLN_PATTERN, this treats CRLF as one line break and does not match a lone CR.
     */
    private static final Pattern PATTERN = Pattern.compile("\r?\n");

    /**
     * Full IPv6 form: exactly eight groups of one to four hex digits, e.g. 2001:db8:0:0:0:0:0:1.
     */
    private static final Pattern IPV6_STD_PATTERN = Pattern
        .compile("^(?:[0-9a-fA-F]{1,4}:){7}[0-9a-fA-F]{1,4}$");

    /**
     * Compressed IPv6 with one '::' and optional groups on each side, so fe80::1, 2001:db8:: and
     * :: all match.
     */
    private static final Pattern IPV6_HEX_COMPRESSED_PATTERN = Pattern
        .compile("^((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)::((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)$");

    private static final String OPERATION_LOG = "/rest/plat/audit/v1/logs";

    private static final String SECURITY_LOG = "/rest/plat/audit/v1/seculogs";

    private static final String X_USER_PROJECT = "x-user-project";

    private static final String X_ORG_ID = "x-org-id";

    private static final String X_ORG_NAME = "x-org-name";

    private static final String SYSTEM_LOG = "/rest/plat/audit/v1/systemlogs";

    private LogUtil() {
    }

    /**
     * 对单个日志打印参数进行正规化，避免打印日志换行的场景造成的日志伪造问题 <br>
     *
     * @param log 待正规化的日志字符串
     * @return 正规化后的日志字符串
     */
    public static String normalize(String log) {
        if (null == log) {
            return null;
        }
        // "a\r\nb" and "a\nb" both become "a%%b", so a logged value cannot open a new log line.
        return PATTERN.matcher(log).replaceAll("%%");
    }

    /**
     * 对单个日志打印参数进行正规化，避免打印日志换行的场景造成的日志伪造问题 <br>
     *
     * @param log 待正规化的日志字符串
     * @return 正规化后的日志字符串
     */
    public static String normalize2Space(String log) {
        if (null == log) {
            return null;
        }
        // Each CR and each LF becomes four spaces, so "a\r\nb" turns into a, eight spaces, then b.
        return CRLN_PATTERN.matcher(log).replaceAll("    ");
    }

    /**
     * 对数组中多个日志打印参数进行正规化 <br>
     *
     * @param params 待正规化的数组
     * @return 正规化后的日志字符串
     */
    public static Object[] normalizeArray(Object[] params) {
        if (params == null) {
            return params;
        }
        // A new array is filled and the caller's array is left as it was.
        Object[] ret = new Object[params.length];
        int index = 0;
        for (Object item : params) {
            // item is typed Object, so the Object overload runs: each element becomes its
            // toString() text with line breaks replaced, and null elements stay null.
            ret[index++] = normalize2Space(item);
        }
        return ret;
    }

    /**
     * 对单个日志打印参数进行正规化，避免打印日志换行的场景造成的日志伪造问题。 <br>
     * 此方法调用log对象的toString()方法
     *
     * @param obj log对象
     * @return 正规化后的日志字符对象
     */
    public static String normalize2Space(Object obj) {
        if (null == obj) {
            return null;
        }
        return CRLN_PATTERN.matcher(obj.toString()).replaceAll("    ");
    }

    /**
     * 针对审计日志的正规化方法，替换日志中的换行符、逗号
     *
     * @param log 待正规化的日志字符串
     * @return 正规化后的日志字符串
     */
    public static String auditLogNormalize(String log) {
        if (null == log) {
            return null;
        }
        String result = CRLN_PATTERN.matcher(log).replaceAll("    ");
        return SEPERATE_PATTERN.matcher(result).replaceAll(";");
    }

    /**
     * 输出X-Forwarded-For到日志，该字段从请求头中透传过来
     *
     * @param ipAddrChain X-Forwarded-For
     */
    public static void logXForwardedFor(String ipAddrChain) {
        if (StringUtils.isEmpty(ipAddrChain)) {
            return;
        }
        // The chain is normalized so a header value cannot put line breaks into the log.
        LOGGER.warn("The ip address chain(X-Forwarded-For) in request header is:{}", auditLogNormalize(ipAddrChain));
    }

    /**
     * 针对审计日志的封装工具类，用于填写terminal字段
     *
     * @param request 包含X-Real-Client-Addr的请求
     * @param auditItem 需要填写并记录的日志
     */
    public static void auditLog(HttpServletRequest request, AuditItem auditItem) {
        // The chain is logged before the null check, so it appears even when no item is recorded.
        String ipAddrChain = getRealClientIPChain(request);
        logXForwardedFor(ipAddrChain);
        if (null == auditItem) {
            LOGGER.error("The auditItem is null.");
            return;
        }
        // terminal gets the single validated address from getRealClientIP, not the logged chain.
        auditItem.terminal = getRealClientIP(request);
        try {
            AuditLog.record(auditItem);
        } catch (IllegalArgumentException e) {
            LOGGER.error("auditLog error, audit config has problem");
        }
    }

    /**
     * 针对审计日志的封装工具类，用于填写ter字段
     *
     * @param request 包含X-Real-Client-Addr的请求
     * @param auditItem 需要填写并记录的日志
     */
    public static void auditLog(HttpServletRequest request, AuditItemEx auditItem) {
        String ipAddrChain = getRealClientIPChain(request);
        logXForwardedFor(ipAddrChain);
        if (null == auditItem) {
            LOGGER.error("The auditItem is null.");
            return;
        }
        // Same flow as the AuditItem overload, but AuditItemEx holds the client address in ter.
        auditItem.ter = getRealClientIP(request);
        try {
            AuditLog.record(auditItem);
        } catch (IllegalArgumentException e) {
            LOGGER.error("auditLog error, audit config has problem");
        }
    }

    /**
     * auditOMLog
     *
     * @param auditItemEx auditItemEx
     * @param projectId projectId
     * @param orgId orgId
     * @param orgName orgName
     */
    public static void auditOMLog(AuditItemEx auditItemEx, String projectId, String orgId, String orgName) {
        RestfulParametes restfulParam = getRestfulParametes(auditItemEx, projectId, orgId, orgName);
        try {
            RestfulResponse result = RestHelper.restFul().post(OPERATION_LOG, restfulParam);
            // Only status 200 counts as success; any other status, or a ServiceException from the
            // call, is only logged.
            if (result.getStatus() == 200) {
                return;
            }
            LOGGER.error("auditOMLog failed {}", result.getStatus());
        } catch (ServiceException e) {
            LOGGER.error("auditOMLog failed {}", e);
        }
    }

    /**
     * securityAuditOMLog
     *
     * @param auditItemEx auditItemEx
     * @param projectId projectId
     * @param orgId orgId
     * @param orgName orgName
     */
    public static void securityAuditOMLog(AuditItemEx auditItemEx, String projectId, String orgId, String orgName) {
        RestfulParametes restfulParam = getRestfulParametes(auditItemEx, projectId, orgId, orgName);
        try {
            // Same handling as auditOMLog, but posted to the security-log endpoint.
            RestfulResponse result = RestHelper.restFul().post(SECURITY_LOG, restfulParam);
            if (result.getStatus() == 200) {
                return;
            }
            LOGGER.error("auditOMLog failed {}", result.getStatus());
        } catch (ServiceException e) {
            LOGGER.error("auditOMLog failed {}", e);
        }
    }

    /**
     * getRestfulParametes
     *
     * @param auditItemEx auditItemEx
     * @param projectId projectId
     * @param orgId orgId
     * @param orgName orgName
     * @return RestfulParametes
     */
    private static RestfulParametes getRestfulParametes(AuditItemEx auditItemEx, String projectId, String orgId,
        String orgName) {
        AuditLogModel omAuditLog = new AuditLogModel();
        // The converted AuditLogModel, not the raw item, becomes the JSON body.
        omAuditLog.adaptTo(auditItemEx);

        // 构造传递日志到OM的rest参数
        return LogUtil.constructRestParameters(omAuditLog, projectId, orgId, orgName);
    }

    /**
     * auditSystemLog
     *
     * @param auditItemEx auditItemEx
     */
    public static void auditSystemLog(AuditItemEx auditItemEx) {
        // With null project, org ID and org name, constructRestParameters sets only the
        // Content-Type header before the post to the system-log endpoint.
        RestfulParametes restfulParam = getRestfulParametes(auditItemEx, null, null, null);
        try {
            RestfulResponse result = RestHelper.restFul().post(SYSTEM_LOG, restfulParam);
            if (result.getStatus() == 200) {
                return;
            }
            LOGGER.error("auditOMLog failed {}", result.getStatus());
        } catch (ServiceException e) {
            LOGGER.error("auditOMLog failed {}", e);
        }
    }

    /**
     * auditOMLog
     *
     * @param request request
     * @param auditItemEx auditItemEx
     */
    public static void auditOMLog(HttpServletRequest request, AuditItemEx auditItemEx) {
        String ipAddrChain = getRealClientIPChain(request);
        logXForwardedFor(ipAddrChain);
        // The item gets the validated client IP before the four-argument auditOMLog posts it;
        // projectId stays null, so no project header is sent.
        auditItemEx.ter = getRealClientIP(request);
        // The org ID is copied as-is from the incoming x-org-id header; the org name comes from
        // I18nUtilMgr.getDomainNameByToken.
        auditOMLog(auditItemEx, null, request.getHeader(X_ORG_ID),
            I18nUtilMgr.getDomainNameByToken(request));
    }

    /**
     * 获取被代理方的IP地址， 该字段从请求头中透传过来
     *
     * @param request 包含X-Real-Client-Addr的请求
     * @return 被代理方地址
     */
    public static String getRealClientIP(HttpServletRequest request) {
        String realClientIP = request.getHeader(X_REAL_CLIENT_ADDR);
        if (StringUtils.isEmpty(realClientIP) || !isValidIP(realClientIP)) {
            realClientIP = request.getRemoteAddr();
        }
        return realClientIP;
    }

    /**
     * 获取被代理方的IP地址列表，该字段从请求头中透传过来
     *
     * @param request 包含X-Real-Client-Addr的请求
     * @return 被代理方地址
     */
    public static String getRealClientIPChain(HttpServletRequest request) {
        String xForwardedFor = getClientIPChain(request);
        // The chain is capped at 255 characters, so a 300-character chain keeps its first 255.
        return truncateString(xForwardedFor, 255);
    }

    /**
     * getClientIPChain
     *
     * @param request request
     * @return xForwardedFor
     */
    private static String getClientIPChain(HttpServletRequest request) {
        // With no request the literal UNKNOWN_IP text is returned in place of an address.
        if (request == null) {
            return UNKNOWN_IP;
        }
        // Unlike getRealClientIP, the header is returned without validation, so a comma-separated
        // chain passes through whole.
        String realClientAddr = request.getHeader(X_REAL_CLIENT_ADDR);
        if (StringUtils.isEmpty(realClientAddr)) {
            return request.getRemoteAddr();
        } else {
            return realClientAddr;
        }
    }

    /**
     * constructRestParameters
     *
     * @param sendObj sendObj
     * @param projectId projectId
     * @param orgId orgId
     * @param orgName orgName
     * @return RestfulParametes
     */
    public static RestfulParametes constructRestParameters(Object sendObj, String projectId, String orgId,
        String orgName) {
        RestfulParametes restParametes = new RestfulParametes();
        // Content-Type is always set; the project and org headers are added only for non-null
        // values.
        restParametes.putHttpContextHeader("Content-Type", "application/json;charset=UTF-8");
        if (projectId != null) {
            restParametes.putHttpContextHeader(X_USER_PROJECT, projectId);
        }
        if (orgId != null) {
            restParametes.putHttpContextHeader(X_ORG_ID, orgId);
        }
        if (orgName != null) {
            // The UTF-8 bytes are reread as ISO-8859-1 so each byte becomes one header char; for
            // example 'é' (bytes C3 A9) is sent as the two chars 'Ã©'.
            restParametes.putHttpContextHeader(X_ORG_NAME,
                new String(orgName.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1));
        }
        if (sendObj != null) {
            String strJsonReq = "";
            try {
                strJsonReq = JsonUtil.marshal(sendObj);
            } catch (IOException e) {
                // If marshalling fails the whole result is null, not a parameter set without a
                // body.
                return null;
            }
            // With a null sendObj no body is set and only the headers are returned.
            restParametes.setRawData(strJsonReq);
        }
        return restParametes;
    }

    /**
     * 字符串按最大长度进行截取，如果长度小于最大长度则不变
     *
     * @param str string
     * @param maxLen maxLen
     * @return string
     */
    public static String truncateString(String str, int maxLen) {
        // Null and empty strings are returned unchanged.
        if (!StringUtils.isEmpty(str)) {
            if (str.length() > maxLen) {
                return str.substring(0, maxLen);
            }
        }
        return str;
    }

    /**
     * 校验IP地址合法性
     *
     * @param ipAddr 客户端IP地址
     * @return 是否合法
     */
    public static boolean isValidIP(String ipAddr) {
        if (StringUtils.isEmpty(ipAddr)) {
            return false;
        }
        // Tried in the order IPv4, full IPv6, compressed IPv6; a full match on any one is enough.
        return IP_PATTERN.matcher(ipAddr).matches() || IPV6_STD_PATTERN.matcher(ipAddr).matches()
            || IPV6_HEX_COMPRESSED_PATTERN.matcher(ipAddr).matches();
    }
}
