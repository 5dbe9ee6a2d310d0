/*
 * Fetches the current certificates from the SIA REST endpoint and returns them as a
 * string-to-string map parsed from the JSON body. A failed request and an unparsable body are both
 * logged and turned into an empty map. Callers therefore get no exception and must treat an empty
 * result as a failed download.
 */
package com.huawei.cloudsop.common.tokenhelper.auth.impl.sia;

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

/**
 * sia cert file downloader
 *
 */
public class SIACertFileDownloader extends AbstractCertFileDownloader {

    private static final Logger LOGGER = LoggerFactory.getLogger(SIACertFileDownloader.class);

    private static final String CERT_DOWNLOAD_URL = "/rest/sia/v1/certificates";
    
    /**
     * The named subclass keeps the generic Map<String, String> type for Jackson, which a plain
     * Map.class could not express.
     */
    private static class MapTypeReference extends TypeReference<Map<String, String>> {
    }

    @Override
    protected Map<String, String> getCertFile() {
        try {
            RestfulResponse certResponse = HttpClientUtil.get(
                    CERT_DOWNLOAD_URL, new HashMap<>(), new HashMap<>());
            // transferResponse turns the response into its body text; a ServiceException from it
            // or from the GET lands in the first catch.
            String certContent = ResponseUtils.transferResponse(certResponse);
            Map<String, String> certContentMap = JsonUtil.unMarshal(certContent, new MapTypeReference());
            LOGGER.info("CertDownloadWorker >> load cert file success");
            return certContentMap;
        } catch (ServiceException e) {
            LOGGER.error("OMCertFileDownloader >> downloadCertFile failed", e);
            // The empty map returned here is immutable, so callers must not try to add entries to
            // it.
            return Collections.emptyMap();
        } catch (IOException e) {
            LOGGER.error("OMCertFileDownloader >> downloadCertFile >> unMarshal failed", e);
            return Collections.emptyMap();
        }
    }
}
