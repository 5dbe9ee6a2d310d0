/*
 * Downloads certificate content over REST as a map of strings for AbstractCertFileDownloader. It
 * first asks the UAM endpoint; on any non-200 status it retries once against the session endpoint
 * through getForIr. If both fail, or the call or the JSON parse throws, it logs and returns an
 * empty map rather than propagating an error.
 */
package com.huawei.cloudsop.common.tokenhelper.auth.impl.om;

import com.fasterxml.jackson.core.type.TypeReference;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.util.restclient.RestfulResponse;
import com.huawei.cloudsop.common.tokenhelper.certificate.workers.AbstractCertFileDownloader;
import com.huawei.cloudsop.common.tokenhelper.util.json.JsonUtil;
import com.huawei.cloudsop.common.tokenhelper.util.rpc.HttpClientUtil;
import com.huawei.cloudsop.common.tokenhelper.util.rpc.ResponseUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OMCertFileDownloader extends AbstractCertFileDownloader {
  private static final Logger LOGGER = LoggerFactory.getLogger(OMCertFileDownloader.class);
  private static final String SESSION_CERT_DOWNLOAD_URL = "/unisess/v1/certificates";
  private static final String UAM_CERT_DOWNLOAD_URL = "/rest/plat/uam/v1/certificates";

  /**
   * A named subclass keeps the generic Map<String, String> type at runtime so Jackson can bind the
   * JSON object to it.
   */
  private static class MapTypeReference extends TypeReference<Map<String, String>> {

  }

  @Override
  protected Map<String, String> getCertFile() {
    // The same empty header map is passed to both requests.
    Map<String, String> httpHeaders = new HashMap<>();
    try {
      RestfulResponse certResponse = HttpClientUtil.get(UAM_CERT_DOWNLOAD_URL, httpHeaders, new HashMap<>());
  
      if (certResponse.getStatus() != 200) {
        LOGGER.warn("OMCertFileDownloader >> downloadCertFile from om failed, error code is {}", certResponse.getStatus());
        certResponse = HttpClientUtil.getForIr(SESSION_CERT_DOWNLOAD_URL, httpHeaders, new HashMap<>());
      }
  
      // This second check covers the fallback response; when the first call already returned 200
      // it simply passes again.
      if (certResponse.getStatus() != 200) {
        LOGGER.error("OMCertFileDownloader >> downloadCertFile failed, error code is {}", certResponse.getStatus());
        return Collections.emptyMap();
      }
  
      String certContent = ResponseUtils.transferResponse(certResponse);
      // Each top-level JSON field becomes one map entry whose value is read as a string.
      Map<String, String> certContentMap = JsonUtil.unMarshal(certContent, new MapTypeReference());
  
      LOGGER.info("CertDownloadWorker >> load cert file success");
      return certContentMap;
    } catch (ServiceException e) {
      LOGGER.error("OMCertFileDownloader >> downloadCertFile failed", e);
      return Collections.emptyMap();
    } catch (IOException e) {
      LOGGER.error("OMCertFileDownloader >> downloadCertFile >> unMarshal failed", e);
      return Collections.emptyMap();
    }
  }
}
