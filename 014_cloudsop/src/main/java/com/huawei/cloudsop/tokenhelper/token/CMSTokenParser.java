/*
 * Exposes three static entry points that each build a fresh parser subclass and hand the token to
 * AbstractTokenParser.cmsToken2Plain. The subclasses differ in where their certificate files live,
 * under sia, oia or iam subfolders of the app share directory's etc folder with fixed file names,
 * and in how they fetch certificates when those files are missing or a parse fails. Two read a
 * Certificates JSON object over REST; the third reads IAM certificate URLs and falls back to a
 * JSON map. Fetch failures do not throw; they yield null or empty certificate fields, which
 * writeCertToFile then skips.
 */
package com.huawei.cloudsop.tokenhelper.token;

import com.fasterxml.jackson.core.type.TypeReference;
import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.util.clientsdk.JsonUtil;
import com.huawei.bsp.roa.util.restclient.Restful;
import com.huawei.bsp.roa.util.restclient.RestfulParametes;
import com.huawei.bsp.roa.util.restclient.RestfulResponse;
import com.huawei.cloudsop.common.tokenhelper.api.AdapterFactory;
import com.huawei.cloudsop.common.tokenhelper.util.URIPathUtil;
import com.huawei.cloudsop.common.tokenhelper.util.rpc.HttpClientUtil;
import com.huawei.cloudsop.common.tokenhelper.util.rpc.ResponseUtils;
import com.huawei.cloudsop.common.tokenhelper.util.rpc.RestHelper;
import com.huawei.cloudsop.common.tokenhelper.util.string.Constant;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

@Deprecated
public final class CMSTokenParser {

    public static final String SIGN_CERT_FILE = "signing_cert.pem";

    public static final String CA_CERT_FILE = "ca.pem";

    private static final OssLog LOGGER = OssLogFactory.getLog(CMSTokenParser.class);

    /**
     * Resolved once when the class loads, so every parser uses the share directory as it was at
     * that moment.
     */
    private static final String APP_ETC_PATH = DefaultEnvUtil.getAppShareDir() + File.separator + "etc";

    /**
     * openssl 子类
     */
    private static class SIATokenParser extends AbstractTokenParser {

        /**
         * Gives <share>/etc/sia/signing_cert.pem using the platform separator; the other parsers
         * build their paths the same way with their own folder.
         */
        private static final String SIA_SIGN_CERT_FILE = APP_ETC_PATH + File.separator + "sia" + File.separator
                + SIGN_CERT_FILE;

        private static final String SIA_CA_CERT_FILE = APP_ETC_PATH + File.separator + "sia" + File.separator
                + CA_CERT_FILE;

        private static final String SIA_CERT_URL = "/rest/sia/v1/certificates";

        /**
         * Returns null when RestHelper.restFul() gives null, when no response comes back, on a
         * non-200 status (the thrown ServiceException is caught below) or when the body is not
         * valid Certificates JSON; only a 200 with parseable JSON yields an object.
         */
        @Override
        Certificates getsCertificates() {
            // 通过HTTP获取证书内容
            Certificates certificates = null;
            try {
                Restful rest = RestHelper.restFul();
                RestfulParametes restParametes = new RestfulParametes();
                RestfulResponse rsp = null;
                if (null != rest) {
                    rsp = rest.get(SIA_CERT_URL, restParametes);
                }
                if (null != rsp) {
                    if (200 != rsp.getStatus()) {
                        LOGGER.error("failed to getResult.");
                        throw new ServiceException("get Certificates ERROR");
                    }
                    try {
                        String certStr = rsp.getResponseContent();
                        certificates = JsonUtil.unMarshal(certStr, Certificates.class);
                        LOGGER.warn("get certificates success");
                    } catch (IOException e) {
                        LOGGER.error("get Certificates unmarshal error");
                    }
                }
            } catch (ServiceException e) {
                LOGGER.error("getResult catch an exception:", e);
            }
            return certificates;
        }

        @Override
        String getsCaPath() {
            return SIA_CA_CERT_FILE;
        }

        @Override
        String getsSignPath() {
            return SIA_SIGN_CERT_FILE;
        }
    }

    private static class OIATokenParser extends AbstractTokenParser {

        private static final String OIA_SIGN_CERT_FILE = APP_ETC_PATH + File.separator + "oia" + File.separator
                + SIGN_CERT_FILE;

        private static final String OIA_CA_CERT_FILE = APP_ETC_PATH + File.separator + "oia" + File.separator
                + CA_CERT_FILE;

        /**
         * Older path, asked only when OIA_CERT_URL_NEW answers 404.
         */
        private static final String OIA_CERT_URL = "/unisess/v1/certificates";

        private static final String OIA_CERT_URL_NEW = "/rest/plat/uam/v1/certificates";

        /**
         * Asks OIA_CERT_URL_NEW first and must end with a 200 from whichever path answered; a null
         * client, null response, non-200 status or bad JSON leaves the result null, as in the sia
         * variant.
         */
        @Override
        Certificates getsCertificates() {
            // 通过HTTP获取证书内容
            Certificates certificates = null;
            try {
                Restful restful = RestHelper.restFul();
                RestfulParametes restParametes = new RestfulParametes();
                RestfulResponse response = null;

                if (null != restful) {
                    response = restful.get(OIA_CERT_URL_NEW, restParametes);
                }

                if (null != response) {
                    // Only 404 switches to the older path with a client from AdapterFactory; any
                    // other non-200 status from the new path fails straight away below.
                    if (404 == response.getStatus()) {
                        restful = AdapterFactory.getIRestful().getRestful();
                        response = restful.get(OIA_CERT_URL, restParametes);
                    }

                    if (200 != response.getStatus()) {
                        LOGGER.error("failed to getResult.");
                        throw new ServiceException("get Certificates ERROR");
                    }
                    try {
                        String certStr = response.getResponseContent();
                        certificates = JsonUtil.unMarshal(certStr, Certificates.class);
                        LOGGER.warn("get certificates success");
                    } catch (IOException e) {
                        LOGGER.error("get Certificates unmarshal error");
                    }
                }
            } catch (ServiceException e) {
                LOGGER.error("getResult catch an exception:", e);
            }
            return certificates;
        }

        @Override
        String getsCaPath() {
            return OIA_CA_CERT_FILE;
        }

        @Override
        String getsSignPath() {
            return OIA_SIGN_CERT_FILE;
        }
    }

    private static class IAMTokenParser extends AbstractTokenParser {

        private static final String IAM_SIGN_CERT_FILE = APP_ETC_PATH + File.separator + "iam" + File.separator
                + SIGN_CERT_FILE;

        private static final String IAM_CA_CERT_FILE = APP_ETC_PATH + File.separator + "iam" + File.separator
                + CA_CERT_FILE;

        /**
         * Unlike the other two, always returns a non-null Certificates whose fields may be null.
         * If either IAM URL gives null, both values are replaced by the ca and signingCert entries
         * of a JSON map from IAM_CERT_FROM_SIA, even the one that was found.
         */
        @Override
        Certificates getsCertificates() {
            Certificates certificates = new Certificates();
            String caContent;
            String signContent;
            Map<String, String> httpHeaders = new HashMap<>();
            try {
                caContent = URIPathUtil.getIAMCert(Constant.IAM_CA_CERT_URL);
                signContent = URIPathUtil.getIAMCert(Constant.IAM_SIGN_CERT_URL);
                if ((caContent == null || signContent == null)) {
                    RestfulResponse certResponse = HttpClientUtil
                            .get(Constant.IAM_CERT_FROM_SIA, httpHeaders, new HashMap<>());
                    String certContent = ResponseUtils.transferResponse(certResponse);
                    Map<String, String> certContentMap = JsonUtil.unMarshal(certContent, new MapTypeReference());
                    caContent = certContentMap.get(Constant.CA_CERT_KEY);
                    signContent = certContentMap.get(Constant.SIGN_CERT_KEY);
                    LOGGER.info("Get IAM certs success");
                }
                // Reached only when nothing threw, so on failure both fields stay null and
                // writeCertToFile writes neither file.
                certificates.setCa(caContent);
                certificates.setSigningCert(signContent);
            } catch (ServiceException | IOException e) {
                LOGGER.error("Get IAM certs failed {}", e.getMessage());
            }
            return certificates;
        }

        @Override
        String getsCaPath() {
            return IAM_CA_CERT_FILE;
        }

        @Override
        String getsSignPath() {
            return IAM_SIGN_CERT_FILE;
        }

        /**
         * Carries the generic Map<String, String> type to Jackson, which a plain class literal
         * cannot express.
         */
        private static class MapTypeReference extends TypeReference<Map<String, String>> {

        }

    }

    /**
     * 将SIA的CMS token解析为明文
     *
     * @param cms CMS格式的token
     * @return 明文token
     * @throws ServiceException 解析失败
     */
    public static String SIAToken2Plain(String cms) throws ServiceException {
        // A new parser per call is cheap because the parsers hold no instance state; the
        // certificate files on disk are the only thing shared between calls.
        return new SIATokenParser().cmsToken2Plain(cms);
    }

    /**
     * Same flow using the iam folder and IAM certificate sources.
     */
    public static String IAMToken2Plain(String cms) throws ServiceException {
        return new IAMTokenParser().cmsToken2Plain(cms);
    }

    public static String OIAToken2Plain(String cms) throws ServiceException {
        return new OIATokenParser().cmsToken2Plain(cms);
    }

}
