/*
 * Shared string keys and REST paths: field names for user, tenant, domain, organisation, project,
 * operation and service values, plus the certificate map keys and certificate URLs used when
 * fetching IAM certificates.
 */
package com.huawei.cloudsop.common.tokenhelper.util.string;

public class Constant {


    public static final String USER_NAME = "userName";
    public static final String USER_ID = "userId";
    public static final String TENANT_ID = "tenantId";
    public static final String DOMAIN_NAME = "domainName";
    public static final String ORG_NAME = "orgName";
    public static final String ORG_ID = "orgId";
    public static final String PROJECT_ID = "projectId";
    public static final String OPERATION = "operation";
    public static final String LOG_OPERATION = "logOperation";
    public static final String SERVICE = "service";
    /**
     * CA_CERT_KEY and SIGN_CERT_KEY are the keys read from the JSON map returned by
     * IAM_CERT_FROM_SIA.
     */
    public static final String CA_CERT_KEY = "ca";
    public static final String SIGN_CERT_KEY = "signingCert";
    public static final String IAM_CERT_FROM_SIA = "/rest/sia/v1/certificates?type=iam";
    public static final String IAM_CA_CERT_URL = "/v3/OS-SIMPLE-CERT/ca";
    public static final String IAM_SIGN_CERT_URL = "/v3/OS-SIMPLE-CERT/certificates";

}
