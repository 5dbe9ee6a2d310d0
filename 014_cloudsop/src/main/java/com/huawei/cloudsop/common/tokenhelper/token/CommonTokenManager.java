/*
 * Decodes incoming access tokens from three sources, IAM, OM and SIA, each read from its own
 * request header and checked against certificate files under the shared auth config directory. One
 * eagerly built instance pairs, for each source, a token manager with a certificate manager over
 * the same sign and CA paths. Every decrypt call first gets the certificate in place, then decodes
 * through TokenDecodeCache via that source's token manager. If decoding fails with a cert file
 * error, the certificate is reloaded and decoding is tried once more. The JSON variants return the
 * decoded text instead of a token object.
 */
package com.huawei.cloudsop.common.tokenhelper.token;

import com.huawei.cloudsop.common.tokenhelper.api.AdapterFactory;
import com.huawei.cloudsop.common.tokenhelper.auth.impl.om.OMCertFileDownloader;
import com.huawei.cloudsop.common.tokenhelper.auth.impl.sia.SIACertFileDownloader;
import com.huawei.cloudsop.common.tokenhelper.certificate.CertificateManegerImpl;
import com.huawei.cloudsop.common.tokenhelper.certificate.ICertificateManager;
import com.huawei.cloudsop.common.tokenhelper.exception.AuthServiceException;
import com.huawei.cloudsop.common.tokenhelper.model.CertFileHolder;
import com.huawei.cloudsop.common.tokenhelper.token.impl.TokenManagerImpl;
import com.huawei.cloudsop.common.tokenhelper.token.impl.om.OMTokenManagerImpl;
import com.huawei.cloudsop.common.tokenhelper.token.impl.sia.SIATokenManagerImpl;
import com.huawei.cloudsop.common.tokenhelper.token.inf.ITokenManager;
import com.huawei.cloudsop.common.tokenhelper.util.env.SysEnvironment;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CommonTokenManager {
    public static final String DEFAULT_CA_CERT_NAME = "caCert.pem";

    public static final String DEFAULT_SIGN_CERT_NAME = "signCert.pem";

    private static final Logger LOGGER = LoggerFactory.getLogger(TokenDecodeCache.class);

    private static final String SIA_TOKEN_HEADER_NAME = "x-access-token";

    private static final String IAM_TOKEN_HEADER_NAME = "x-auth-token";

    private static final String OM_TOKEN_HEADER_NAME = "x-user-token";

    /**
     * Resolved at class load by joining the shared auth config path, a per-source folder and a
     * file name; with a '/' separator this gives configPath/iam_cer/caCert.pem. The OM and SIA
     * paths below differ only in the om_cer or sia_cer folder.
     */
    public static final String IAM_CA_CERT_DEFAULT_PATH = SysEnvironment.getShareAuthConfigPath() + File.separator
            + "iam_cer" + File.separator + DEFAULT_CA_CERT_NAME;

    public static final String IAM_SIGN_CERT_DEFAULT_PATH = SysEnvironment.getShareAuthConfigPath() + File.separator
            + "iam_cer" + File.separator + DEFAULT_SIGN_CERT_NAME;

    public static final String OM_CA_CERT_DEFAULT_PATH = SysEnvironment.getShareAuthConfigPath() + File.separator
            + "om_cer" + File.separator + DEFAULT_CA_CERT_NAME;

    public static final String OM_SIGN_CERT_DEFAULT_PATH = SysEnvironment.getShareAuthConfigPath() + File.separator
            + "om_cer" + File.separator + DEFAULT_SIGN_CERT_NAME;

    public static final String SIA_CA_CERT_DEFAULT_PATH = SysEnvironment.getShareAuthConfigPath() + File.separator
            + "sia_cer" + File.separator + DEFAULT_CA_CERT_NAME;

    public static final String SIA_SIGN_CERT_DEFAULT_PATH = SysEnvironment.getShareAuthConfigPath() + File.separator
            + "sia_cer" + File.separator + DEFAULT_SIGN_CERT_NAME;

    /**
     * Must stay after the path constants. Static fields initialise in textual order, and these
     * paths are computed at run time rather than being compile-time constants, so the constructor
     * would otherwise build CertFileHolders from null paths.
     */
    private static final CommonTokenManager INSTANSE = new CommonTokenManager();

    /**
     * Each of the six managers is assigned once in the constructor and never replaced, so every
     * caller of the singleton shares the same instances.
     */
    private ITokenManager iamTokenManger;

    private ITokenManager omTokenManger;

    private ITokenManager siaTokenManger;

    private ICertificateManager siaCertManager;

    private ICertificateManager iamCertManager;

    private ICertificateManager omCertManager;

    private CommonTokenManager() {
        initTokenManger();
    }

    public static CommonTokenManager getInstanse() {
        return INSTANSE;
    }

    /**
     * IAM's certificate manager is built without a downloader, while OM and SIA each get a
     * downloader for their own source. The token and certificate managers of one source get
     * separate CertFileHolder objects that name the same two files.
     */
    private void initTokenManger() {
        iamTokenManger = new TokenManagerImpl(new CertFileHolder(IAM_SIGN_CERT_DEFAULT_PATH, IAM_CA_CERT_DEFAULT_PATH));
        iamCertManager = new CertificateManegerImpl(new CertFileHolder(IAM_SIGN_CERT_DEFAULT_PATH,
                IAM_CA_CERT_DEFAULT_PATH));

        omTokenManger = new OMTokenManagerImpl(new CertFileHolder(OM_SIGN_CERT_DEFAULT_PATH, OM_CA_CERT_DEFAULT_PATH));
        omCertManager = new CertificateManegerImpl(new CertFileHolder(OM_SIGN_CERT_DEFAULT_PATH,
                OM_CA_CERT_DEFAULT_PATH), new OMCertFileDownloader());

        siaTokenManger = new SIATokenManagerImpl(new CertFileHolder(SIA_SIGN_CERT_DEFAULT_PATH,
                SIA_CA_CERT_DEFAULT_PATH));
        siaCertManager = new CertificateManegerImpl(new CertFileHolder(SIA_SIGN_CERT_DEFAULT_PATH,
                SIA_CA_CERT_DEFAULT_PATH), new SIACertFileDownloader());
    }

    private ITokenManager getIAMTokenManager() {
        return iamTokenManger;
    }

    private ICertificateManager getIamCertManager() {
        return iamCertManager;
    }

    private ITokenManager getSIATokenManager() {
        return siaTokenManger;
    }

    private ICertificateManager getSiaCertManager() {
        return siaCertManager;
    }

    private ITokenManager getOMTokenManager() {
        return omTokenManger;
    }

    private ICertificateManager getOmCertManager() {
        return omCertManager;
    }

    /**
     * Exactly one of the three token headers must be non-empty. If only x-user-token is set, the
     * OM path is taken. If x-access-token and x-user-token are both set, or no header is set, no
     * branch matches, a warning is logged and null is returned instead of throwing.
     */
    public TokenMapObj decryptToken(HttpServletRequest request) throws AuthServiceException {
        String siaTokenStr = request.getHeader(SIA_TOKEN_HEADER_NAME);
        String omTokenStr = request.getHeader(OM_TOKEN_HEADER_NAME);
        String iamTokenStr = request.getHeader(IAM_TOKEN_HEADER_NAME);
        if (StringUtils.isNotEmpty(siaTokenStr) && StringUtils.isEmpty(omTokenStr) && StringUtils.isEmpty(iamTokenStr)) {
            return decryptSIAToken(siaTokenStr);
        } else if (StringUtils.isNotEmpty(omTokenStr) && StringUtils.isEmpty(siaTokenStr)
                && StringUtils.isEmpty(iamTokenStr)) {
            return decryptOMToken(omTokenStr);
        } else if (StringUtils.isNotEmpty(iamTokenStr) && StringUtils.isEmpty(siaTokenStr)
                && StringUtils.isEmpty(omTokenStr)) {
            return decryptIAMToken(iamTokenStr);
        } else {
            LOGGER.warn("header has no token.");
            return null;
        }
    }

    /**
     * Reads only the IAM header and ignores the other two. The cast expects the IAM decode to
     * produce an IAMToken and would throw ClassCastException otherwise; a null decode result stays
     * null.
     */
    public IAMToken parserIAMToken(HttpServletRequest request) throws AuthServiceException {
        TokenMapObj token = decryptIAMToken(request.getHeader(IAM_TOKEN_HEADER_NAME));
        return token == null ? null : (IAMToken) token;
    }

    /**
     * Same as parserIAMToken, but for the OM header and OMToken.
     */
    public OMToken parserOMToken(HttpServletRequest request) throws AuthServiceException {
        TokenMapObj token = decryptOMToken(request.getHeader(OM_TOKEN_HEADER_NAME));
        return token == null ? null : (OMToken) token;
    }

    /**
     * Same as parserIAMToken, but for the SIA header and SIAToken.
     */
    public SIAToken parserSIAToken(HttpServletRequest request) throws AuthServiceException {
        TokenMapObj token = decryptSIAToken(request.getHeader(SIA_TOKEN_HEADER_NAME));
        return token == null ? null : (SIAToken) token;
    }

    public TokenMapObj decryptIAMToken(String iamTokenStr) throws AuthServiceException {
        // Runs before every decode, so the cert client can prepare the IAM certificate files
        // before TokenDecodeCache uses them.
        AdapterFactory.getCertClient().loadCert(getIamCertManager());
        try {
            return TokenDecodeCache.getInstance(getIAMTokenManager()).loadDecryptedToken(iamTokenStr);
        } catch (AuthServiceException e) {
            // Only this exception id triggers recovery. reloadNewCertFile is handed the IAM token
            // manager, then decoding is retried once. Any other id, or a failure on the retry,
            // reaches the caller.
            if ("authentication.cert_file_error".equals(e.getExceptionId())) {
                getIamCertManager().reloadNewCertFile(getIAMTokenManager());
                return TokenDecodeCache.getInstance(getIAMTokenManager()).loadDecryptedToken(iamTokenStr);
            } else {
                throw e;
            }
        }
    }

    /**
     * Same load, decode and single retry as decryptIAMToken, using the OM certificate and token
     * managers.
     */
    public TokenMapObj decryptOMToken(String omTokenStr) throws AuthServiceException {
        AdapterFactory.getCertClient().loadCert(getOmCertManager());
        try {
            return TokenDecodeCache.getInstance(getOMTokenManager()).loadDecryptedToken(omTokenStr);
        } catch (AuthServiceException e) {
            if ("authentication.cert_file_error".equals(e.getExceptionId())) {
                getOmCertManager().reloadNewCertFile(getOMTokenManager());
                return TokenDecodeCache.getInstance(getOMTokenManager()).loadDecryptedToken(omTokenStr);
            } else {
                throw e;
            }
        }
    }

    /**
     * Same load, decode and single retry as decryptIAMToken, using the SIA certificate and token
     * managers.
     */
    public TokenMapObj decryptSIAToken(String siaTokenStr) throws AuthServiceException {
        AdapterFactory.getCertClient().loadCert(getSiaCertManager());
        try {
            return TokenDecodeCache.getInstance(getSIATokenManager()).loadDecryptedToken(siaTokenStr);
        } catch (AuthServiceException e) {
            if ("authentication.cert_file_error".equals(e.getExceptionId())) {
                getSiaCertManager().reloadNewCertFile(getSIATokenManager());
                return TokenDecodeCache.getInstance(getSIATokenManager()).loadDecryptedToken(siaTokenStr);
            } else {
                throw e;
            }
        }
    }

    /**
     * Unlike decryptIAMToken, this does not go through the cert client. It calls reloadCertFile
     * itself, and only when isCertFileExists reports the file missing. The result is the decoded
     * token as a JSON string.
     */
    public String decryptIAMTokenJson(String iamTokenStr) throws AuthServiceException {
        if (!getIamCertManager().isCertFileExists()) {
            getIamCertManager().reloadCertFile();
        }

        try {
            return TokenDecodeCache.getInstance(getIAMTokenManager()).loadDecryptedTokenJson(iamTokenStr);
        } catch (AuthServiceException e) {
            // Same single retry on a cert file error as the object variant; a second failure
            // propagates.
            if ("authentication.cert_file_error".equals(e.getExceptionId())) {
                getIamCertManager().reloadNewCertFile(getIAMTokenManager());
                return TokenDecodeCache.getInstance(getIAMTokenManager()).loadDecryptedTokenJson(iamTokenStr);
            } else {
                throw e;
            }
        }
    }

    /**
     * OM counterpart of decryptIAMTokenJson, with the same existence check and single retry.
     */
    public String decryptOMTokenJson(String omTokenStr) throws AuthServiceException {
        if (!getOmCertManager().isCertFileExists()) {
            getOmCertManager().reloadCertFile();
        }

        try {
            return TokenDecodeCache.getInstance(getOMTokenManager()).loadDecryptedTokenJson(omTokenStr);
        } catch (AuthServiceException e) {
            if ("authentication.cert_file_error".equals(e.getExceptionId())) {
                getOmCertManager().reloadNewCertFile(getOMTokenManager());
                return TokenDecodeCache.getInstance(getOMTokenManager()).loadDecryptedTokenJson(omTokenStr);
            } else {
                throw e;
            }
        }
    }

    /**
     * SIA counterpart of decryptIAMTokenJson, with the same existence check and single retry.
     */
    public String decryptSIATokenJson(String siaTokenStr) throws AuthServiceException {
        if (!getSiaCertManager().isCertFileExists()) {
            getSiaCertManager().reloadCertFile();
        }

        try {
            return TokenDecodeCache.getInstance(getSIATokenManager()).loadDecryptedTokenJson(siaTokenStr);
        } catch (AuthServiceException e) {
            if ("authentication.cert_file_error".equals(e.getExceptionId())) {
                getSiaCertManager().reloadNewCertFile(getSIATokenManager());
                return TokenDecodeCache.getInstance(getSIATokenManager()).loadDecryptedTokenJson(siaTokenStr);
            } else {
                throw e;
            }
        }
    }
}
