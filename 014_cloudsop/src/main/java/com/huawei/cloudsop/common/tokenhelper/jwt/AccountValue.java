package com.huawei.cloudsop.common.tokenhelper.jwt;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * SIA返回的IAM账号信息（/rest/sia/v1/accounts/jwt），未知字段忽略
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccountValue {
}
