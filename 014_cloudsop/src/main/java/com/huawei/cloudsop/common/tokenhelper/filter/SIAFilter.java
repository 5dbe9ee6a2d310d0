/*
 * Configures the shared authorization filter base for SIA tokens read from the x-access-token
 * header, pairing an SIAAuthManagerImpl with an SIACertFileDownloader. The constructors differ
 * only in where the right and policy definitions come from: default files under the auth config
 * path, a single auth path, or readers that are already open. The signing and CA certificate paths
 * are the same for every constructor. Failed checks are logged with the requested operation and
 * URI.
 */
package com.huawei.cloudsop.common.tokenhelper.filter;

import com.huawei.cloudsop.common.tokenhelper.auth.impl.sia.SIAAuthManagerImpl;
import com.huawei.cloudsop.common.tokenhelper.auth.impl.sia.SIACertFileDownloader;
import com.huawei.cloudsop.common.tokenhelper.model.CustomizedAuthEntity;
import com.huawei.cloudsop.common.tokenhelper.util.env.SysEnvironment;

import java.io.BufferedReader;
import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SIAFilter extends AbstractAuthFilter {

    /**
     * Computed once from SysEnvironment when the class loads, so later environment changes do not
     * alter it.
     */
    public static final String CA_CERT_DEFAULT_PATH = SysEnvironment.getShareAuthConfigPath()
            + File.separator + "sia_cer" + File.separator + "caCert.pem";

    public static final String SIGN_CERT_DEFAULT_PATH = SysEnvironment.getShareAuthConfigPath()
            + File.separator + "sia_cer" + File.separator + "signCert.pem";

    private static final String SIA_TOKEN_HEADER_NAME = "x-access-token";

    private static final Logger LOGGER = LoggerFactory.getLogger(SIAFilter.class);

    private static final String POLICY_JSON_DEFAULT_PATH = SysEnvironment.getAuthConfigPath() + File.separator + "sia_auth" + File.separator + "policy.json";

    private static final String RIGHT_JSON_DEFAULT_PATH = SysEnvironment.getAuthConfigPath() + File.separator + "sia_auth" + File.separator + "right.json";

    /**
     * Uses right.json and policy.json from the sia_auth folder under the auth config path.
     */
    public SIAFilter() {
        this(RIGHT_JSON_DEFAULT_PATH, POLICY_JSON_DEFAULT_PATH);
    }

    public SIAFilter(String rightPath, String policyPath) {
        super(new SIAAuthManagerImpl(rightPath, policyPath, SIGN_CERT_DEFAULT_PATH, CA_CERT_DEFAULT_PATH), new SIACertFileDownloader());
        // Assigned after super returns, so the base class constructor runs before this header name
        // is set.
        this.tokenHeaderName = SIA_TOKEN_HEADER_NAME;
    }

    public SIAFilter(String authPath) {
        super(new SIAAuthManagerImpl(authPath, SIGN_CERT_DEFAULT_PATH, CA_CERT_DEFAULT_PATH), new SIACertFileDownloader());
        this.tokenHeaderName = SIA_TOKEN_HEADER_NAME;
    }

    public SIAFilter(BufferedReader rightReader, BufferedReader policyReader) {
        super(new SIAAuthManagerImpl(rightReader, policyReader, SIGN_CERT_DEFAULT_PATH, CA_CERT_DEFAULT_PATH), new SIACertFileDownloader());
        this.tokenHeaderName = SIA_TOKEN_HEADER_NAME;
    }

    @Override
    protected boolean isCheckRequest(HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
        // Returns false for every request; what that means for the check flow is decided by the
        // base class.
        return false;
    }

    @Override
    public void addAuditFailedLog(HttpServletRequest httpRequest, CustomizedAuthEntity authEntity) {
        // The operation comes from the entity's custom header map and is logged as null when that
        // key is absent.
        LOGGER.error("SIA check is 403, operation is {}, requestURI is {}", authEntity.getCustomerHeaderMap().get("operation"),
                httpRequest.getRequestURI());
    }

}
