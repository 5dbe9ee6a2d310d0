/*
 * Keeps the current request's organization ID per thread. AuthFilter sets it at the start of a
 * request and removes it in finally, and readers get the environment's default organization when
 * it is unset or empty.
 */
package com.huawei.cloudsop.common.tokenhelper.filter;

import com.huawei.cloudsop.common.tokenhelper.util.env.SysEnvironment;

import org.apache.commons.lang3.StringUtils;

public class ContextUtil {
	/**
	 * 组织信息
	 */
	public static final String X_ORG_ID = "x-org-id";

	// 当前线程的组织ID，未设置时getOrgId返回默认的组织ID
	private static final ThreadLocal<String> ORGANIZATION_ID = new ThreadLocal<>();

	/** 获取组织ID */
	public static String getOrgId() {
		String orgId = ORGANIZATION_ID.get();
		return StringUtils.isEmpty(orgId) ? SysEnvironment.getDefaultOrgId() : orgId;
	}

	/** 设置组织ID */
	protected static void setOrgId(String id) {
		ORGANIZATION_ID.set(id);
	}

	/** 移除组织ID */
	protected static void removeOrgId() {
		ORGANIZATION_ID.remove();
	}
}
