/*
 * Creates IAM token filters whose checks are delegated to an AuthManagerImpl. That manager is
 * given right and policy rules plus the signing and CA certificate paths in the iam_cer folder of
 * the shared auth config path. The three constructors differ only in where the rules come from:
 * the default iam_auth files, caller-supplied paths, or already opened readers. AuthFilter uses
 * the path constructor.
 */
package com.huawei.cloudsop.common.tokenhelper.filter;

import com.huawei.cloudsop.common.tokenhelper.auth.impl.AuthManagerImpl;
import com.huawei.cloudsop.common.tokenhelper.util.env.SysEnvironment;

import java.io.BufferedReader;
import java.io.File;

/**
 * IAM鉴权filter
 */
public class IAMFilter extends AbstractAuthFilter {

	/**
	 * ca证书路径
	 */
	public static final String CA_CERT_DEFAULT_PATH = SysEnvironment.getShareAuthConfigPath() + File.separator
			+ "iam_cer" + File.separator + "caCert.pem";

	/**
	 * 签名证书路径
	 */
	public static final String SIGN_CERT_DEFAULT_PATH = SysEnvironment.getShareAuthConfigPath() + File.separator
			+ "iam_cer" + File.separator + "signCert.pem";

	/**
	 * 默认iam权限约束json文件路径
	 */
	private static final String POLICY_JSON_DEFAULT_PATH = SysEnvironment.getAuthConfigPath() + File.separator
			+ "iam_auth" + File.separator + "policy.json";

	/**
	 * 默认iam权限信息json文件路径
	 */
	private static final String RIGHT_JSON_DEFAULT_PATH = SysEnvironment.getAuthConfigPath() + File.separator
			+ "iam_auth" + File.separator + "right.json";

	/**
	 * Uses right.json and policy.json from the iam_auth folder under the auth config path.
	 */
	public IAMFilter() {
		super(new AuthManagerImpl(RIGHT_JSON_DEFAULT_PATH, POLICY_JSON_DEFAULT_PATH, SIGN_CERT_DEFAULT_PATH,
				CA_CERT_DEFAULT_PATH));
	}

	public IAMFilter(String rightPath, String policyPath) {
		super(new AuthManagerImpl(rightPath, policyPath, SIGN_CERT_DEFAULT_PATH, CA_CERT_DEFAULT_PATH));
	}

	public IAMFilter(BufferedReader rightReader, BufferedReader policyReader) {
		super(new AuthManagerImpl(rightReader, policyReader, SIGN_CERT_DEFAULT_PATH, CA_CERT_DEFAULT_PATH));
	}

}
