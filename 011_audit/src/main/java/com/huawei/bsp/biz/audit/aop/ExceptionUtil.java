/*
 * Fills in audit log details when an audited call throws, and recognizes access-denied failures.
 * For a ServiceException, the detail in each language gets a localized message looked up from the
 * exception id and its description arguments. Any other throwable leaves the collected detail
 * unchanged. In every case the trace id is added and the result is set to FAILURE.
 */
package com.huawei.bsp.biz.audit.aop;

import com.huawei.bsp.biz.audit.ann.AuditResult;
import com.huawei.bsp.biz.audit.ann.AuditType;
import com.huawei.bsp.biz.audit.gapi.AuditContext;
import com.huawei.bsp.biz.audit.model.AuditLog;
import com.huawei.bsp.biz.audit.util.LocaleUtil;
import com.huawei.bsp.biz.audit.util.TraceIdUtil;
import com.huawei.bsp.remoteservice.exception.ExceptionArgs;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.cloudsop.sys.util.i18n.MessageUtil;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * 审计异常数据填写
 */
class ExceptionUtil {

    static void setDetailWhenException(AuditLog auditLog, String detailMsg,
            String detailMsgSecond, Throwable e, AuditType type) {
        String detailNew = detailMsg;
        String detailSecondNew = detailMsgSecond;

        if (e instanceof ServiceException) {
            ServiceException se = (ServiceException) e;
            String suffix = getDetailSuffix(detailMsg, type, se, true);
            detailNew = getJoinDetail(detailMsg, suffix);

            suffix = getDetailSuffix(detailMsgSecond, type, se, false);
            detailSecondNew = getJoinDetail(detailMsgSecond, suffix);
        }

        auditLog.setDetail(TraceIdUtil.addTraceIdtoDetail(detailNew));
        auditLog.setDetailSecond(TraceIdUtil.addTraceIdtoDetail(detailSecondNew, true));
        auditLog.setResult(AuditResult.FAILURE);
    }

    private static String getJoinDetail(String detailMsg, String detailSuffix) {
        // With an empty context detail the suffix stands alone; otherwise it goes on a new line
        // after the detail.
        return StringUtils.isEmpty(detailMsg) ? detailSuffix :
                detailMsg + System.lineSeparator() + detailSuffix;
    }

    private static String getDetailSuffix(String detailMsg, AuditType type, ServiceException se,
            boolean isDefaultLang) {
        Locale lang = isDefaultLang ? LocaleUtil.getDefaultLang() : LocaleUtil.getSecondLang();
        String suffix;
        // An empty detail gets only the exception message. A non-empty detail gets the localized
        // "Fail" message, a colon and then the exception message.
        if (StringUtils.isEmpty(detailMsg)) {
            suffix = getDetailMsg(se, getArgs(se), lang);
        } else {
            suffix = getDetailSuffix(se, getArgs(se), lang);
        }
        return suffix;
    }

    private static String[] getArgs(ServiceException se) {
        ExceptionArgs args = se.getExceptionArgs();
        // Null exception args pass null arguments to the message lookup.
        return args != null ? args.getDescArgs() : null;
    }

    private static String getDetailSuffix(ServiceException se, String[] args, Locale locale) {
        return MessageUtil.getMessage("Fail", locale) + getColon(locale) + getDetailMsg(se,
                args, locale);
    }

    private static String getColon(Locale locale) {
        // A full-width colon is used only for Locale.CHINA; every other locale gets ":".
        return (Locale.CHINA == locale) ? "：" : ":";
    }

    private static String getDetailMsg(ServiceException se, String[] args, Locale locale) {
        // The key is the exception id plus "_desc.audit", so id "x" reads the message
        // "x_desc.audit".
        return MessageUtil.getMessage(se.getId() + "_desc" + ".audit", args, locale);
    }

    /**
     * 判断是否为鉴权失败：ServiceException的id为access_denied且审计上下文中没有detail
     * @param se 捕获的异常
     * @return 是否鉴权失败
     */
    static boolean isAuthenticationFail(Throwable se){
        return (se instanceof ServiceException) && ((ServiceException)se).getId().equals("access_denied")
            && StringUtils.isEmpty(AuditContext.getDetail());
    }

    /**
     * 获取鉴权失败的描述
     * @param locale 语言
     * @return 鉴权失败描述
     */
    static String getAuthenticationFailDetail(Locale locale){
        // Chinese text is returned only for Locale.CHINA; all other locales get the English text.
        return  locale.equals(Locale.CHINA) ? "鉴权失败" : "Authentication failed";
    }
}
