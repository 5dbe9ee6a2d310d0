/*
 * Creates OM token filters backed by an OM auth manager and an OMCertFileDownloader, with
 * certificates in the om_cer folder of the shared auth config path. It also writes a security
 * audit entry when authorization fails. Every constructor sets tokenHeaderName to x-user-token
 * after calling super, so the header name is fixed whichever source the rules come from.
 */
package com.huawei.cloudsop.common.tokenhelper.filter;

import com.huawei.bsp.biz.trail.AuditItem;
import com.huawei.bsp.biz.trail.AuditItemEx;
import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.cloudsop.common.tokenhelper.auth.impl.om.OMAuthManagerImpl;
import com.huawei.cloudsop.common.tokenhelper.auth.impl.om.OMCertFileDownloader;
import com.huawei.cloudsop.common.tokenhelper.auth.inf.IAuthManager;
import com.huawei.cloudsop.common.tokenhelper.model.CustomizedAuthEntity;
import com.huawei.cloudsop.common.tokenhelper.util.env.SysEnvironment;
import com.huawei.cloudsop.common.tokenhelper.util.log.I18nUtilMgr;
import com.huawei.cloudsop.common.tokenhelper.util.log.LogUtil;
import com.huawei.cloudsop.sys.util.i18n.MessageUtil;

import java.io.BufferedReader;
import java.io.File;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * OM鉴权filter
 */
public class OMSFilter extends AbstractAuthFilter {

	/**
	 * ca证书路径
	 */
	public static final String CA_CERT_DEFAULT_PATH = SysEnvironment.getShareAuthConfigPath() + File.separator
			+ "om_cer" + File.separator + "caCert.pem";

	/**
	 * 签名证书路径
	 */
	public static final String SIGN_CERT_DEFAULT_PATH = SysEnvironment.getShareAuthConfigPath() + File.separator
			+ "om_cer" + File.separator + "signCert.pem";

	/**
	 * 默认om权限约束json文件路径
	 */
	private static final String POLICY_JSON_DEFAULT_PATH = SysEnvironment.getAuthConfigPath() + File.separator
			+ "om_auth" + File.separator + "policy.json";

	/**
	 * 默认om权限信息json文件路径
	 */
	private static final String RIGHT_JSON_DEFAULT_PATH = SysEnvironment.getAuthConfigPath() + File.separator
			+ "om_auth" + File.separator + "right.json";

	private static final String OM_TOKEN_HEADER_NAME = "x-user-token";

	public OMSFilter() {
		super(new OMAuthManagerImpl(RIGHT_JSON_DEFAULT_PATH, POLICY_JSON_DEFAULT_PATH, SIGN_CERT_DEFAULT_PATH,
				CA_CERT_DEFAULT_PATH), new OMCertFileDownloader());
		tokenHeaderName = OM_TOKEN_HEADER_NAME;
	}

	public OMSFilter(String rightPath, String policyPath) {
		super(new OMAuthManagerImpl(rightPath, policyPath, SIGN_CERT_DEFAULT_PATH, CA_CERT_DEFAULT_PATH),
				new OMCertFileDownloader());
		tokenHeaderName = OM_TOKEN_HEADER_NAME;
	}

	public OMSFilter(BufferedReader rightReader, BufferedReader policyReader) {
		super(new OMAuthManagerImpl(rightReader, policyReader, SIGN_CERT_DEFAULT_PATH, CA_CERT_DEFAULT_PATH),
				new OMCertFileDownloader());
		tokenHeaderName = OM_TOKEN_HEADER_NAME;
	}

	public OMSFilter(IAuthManager authManager) {
		super(authManager, new OMCertFileDownloader());
		tokenHeaderName = OM_TOKEN_HEADER_NAME;
	}

	/**
	 * Reads the auth rules from one directory instead of separate right and policy files;
	 * AuthFilter builds its OM filter this way.
	 */
	public OMSFilter(String authPath) {
		super(new OMAuthManagerImpl(authPath, SIGN_CERT_DEFAULT_PATH, CA_CERT_DEFAULT_PATH),
				new OMCertFileDownloader());
		tokenHeaderName = OM_TOKEN_HEADER_NAME;
	}

	/**
	 * 添加鉴权失败日志.
	 * 
	 * @param httpRequest  httpServletRequest
	 * @param authEntity   authEntity
	 */
	@Override
	public void addAuditFailedLog(HttpServletRequest httpRequest, CustomizedAuthEntity authEntity) {
		// Every request-specific value is read from the auth entity's custom header map under the
		// keys userName, operation, logOperation, projectId and orgId.
		AuditItem omItem = new AuditItem();

		omItem.userName = authEntity.getCustomerHeaderMap().get("userName");
		// The terminal is the client IP as resolved by LogUtil, which may differ from the socket's
		// remote address.
		omItem.terminal = LogUtil.getRealClientIP(httpRequest);
		LogUtil.logXForwardedFor(omItem.terminal);
		omItem.targetObj = SysEnvironment.getAppName();
		omItem.targetObjSecond = SysEnvironment.getAppName();
		omItem.level = AuditItem.LogSeverity.WARNING;
		omItem.result = AuditItem.AuditResult.FAILURE;
		// The same message key is rendered in the primary and the second language, using the app
		// name, the operation and the request URI with line breaks turned into spaces.
		omItem.detail = I18nUtilMgr.getI18n().getResource("tokenhelper.auth.failed", SysEnvironment.getAppName(),
				authEntity.getCustomerHeaderMap().get("operation"),
				LogUtil.normalize2Space(httpRequest.getRequestURI()));
		omItem.detailSecond = I18nUtilMgr.getI18n().getSecondResource("tokenhelper.auth.failed",
				SysEnvironment.getAppName(), authEntity.getCustomerHeaderMap().get("operation"),
				LogUtil.normalize2Space(httpRequest.getRequestURI()));
		omItem.operation = getLogOperation(authEntity.getCustomerHeaderMap().get("logOperation"), false);
		omItem.operationSecond = getLogOperation(authEntity.getCustomerHeaderMap().get("logOperation"), true);

		AuditItemEx itemEx = new AuditItemEx(omItem);
		itemEx.src = I18nUtilMgr.getI18n().getResource("tokenhelper.audit.source");
		itemEx.srcSecond = I18nUtilMgr.getI18n().getSecondResource("tokenhelper.audit.source");
		LogUtil.securityAuditOMLog(itemEx, authEntity.getCustomerHeaderMap().get("projectId"),
				authEntity.getCustomerHeaderMap().get("orgId"), I18nUtilMgr.getDomainNameByToken(httpRequest));
	}

	/**
	 * An empty operation key falls back to the generic audit.basic.info text; otherwise the key is
	 * looked up in the message bundle.
	 */
	private String getLogOperation(String operationKey, boolean isSecondLang) {
		if (StringUtils.isEmpty(operationKey)) {
			return isSecondLang ? I18nUtilMgr.getI18n().getSecondResource("tokenhelper.audit.basic.info")
					: I18nUtilMgr.getI18n().getResource("tokenhelper.audit.basic.info");
		}
		return isSecondLang ? MessageUtil.getMessage(operationKey, getSecondLang())
				: MessageUtil.getMessage(operationKey);
	}

	/**
	 * The second language is Chinese when the OSS language is en_US, and US English for any other
	 * value.
	 */
	private Locale getSecondLang() {
		return "en_US".equals(DefaultEnvUtil.getOssLang()) ? Locale.CHINA : Locale.US;
	}

}
