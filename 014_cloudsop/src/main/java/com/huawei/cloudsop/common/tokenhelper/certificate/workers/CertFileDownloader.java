/*
 * Fetches the CA and signing certificates and stores each at the path given by CertFileHolder.
 * getCertFromIAM first asks IAM for both PEM texts and falls back to the SIA REST service if
 * either is missing. downloadCertFile then hands each text to its own CertDownloadWorker on a
 * two-thread pool and succeeds only if both workers report true. Subclasses may override
 * downloadCertFile to use another source.
 */
package com.huawei.cloudsop.common.tokenhelper.certificate.workers;

import com.fasterxml.jackson.core.type.TypeReference;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.util.restclient.RestfulResponse;
import com.huawei.cloudsop.common.tokenhelper.model.CertFileHolder;
import com.huawei.cloudsop.common.tokenhelper.util.URIPathUtil;
import com.huawei.cloudsop.common.tokenhelper.util.json.JsonUtil;
import com.huawei.cloudsop.common.tokenhelper.util.rpc.HttpClientUtil;
import com.huawei.cloudsop.common.tokenhelper.util.rpc.ResponseUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 证书文件默认下载实现类<br/>
 * 注意 ： 可以继承 CertFileDownloader 实现自定义的证书下载方法<br/>
 */
public class CertFileDownloader {
    private static final Logger LOGGER = LoggerFactory.getLogger(CertFileDownloader.class);

    /**
     * One pool thread per certificate, so both writes run at the same time.
     */
    private static final int TOTAL = 2;

    /**
     * Carries the generic type Map<String, String> for JSON parsing, which a plain Map.class
     * cannot express.
     */
    private static class MapTypeReference extends TypeReference<Map<String, String>> {
    }

    /**
     * 下载证书文件
     *
     * @param certFileHolder 证书文件信息
     * @return boolean 证书文件是否下载成功
     */
    public boolean downloadCertFile(CertFileHolder certFileHolder) {
        if (certFileHolder == null) {
            LOGGER.error("CertFileDownloader >> downloadCertFile >> certFileHolder is null");
            return false;
        }

        ExecutorService executorPool = Executors.newFixedThreadPool(TOTAL, new DaemonThreadFactory());
        try {
            // If fetching throws, the map is empty and get() returns null for both keys. Each
            // worker then rejects its empty content, so the method returns false without writing
            // anything.
            Map<String, String> certContentMap = getCertFromIAM();
            Future<Boolean> signCertFuture = executorPool.submit(
                    new CertDownloadWorker(certFileHolder.getSignCertFilePath(), certContentMap.get("signingCert")));
            Future<Boolean> caCertFuture =
                    executorPool.submit(new CertDownloadWorker(certFileHolder.getCaCertFilePath(), certContentMap.get("ca")));

            LOGGER.warn("CertFileDownloader >> downloadCertFile >> submited two certDownLoadWorker to load cert file");

            // The signing result is awaited first. If it is false the CA future is not awaited,
            // but its worker still runs to completion because shutdown does not cancel submitted
            // tasks.
            return signCertFuture.get() && caCertFuture.get();
        } catch (InterruptedException | ExecutionException e) {
            LOGGER.warn("CertFileDownloader >> downloadCertFile >> future.get() InterruptedException or ExecutionException", e);
            return false;
        } finally {
            executorPool.shutdown();
        }
    }

    private Map<String, String> getCertFromIAM() {
        try {
            // 获取证书
            Map<String, String> certContentMap = new HashMap<>();
            String caContent = URIPathUtil.getIAMCert("/v3/OS-SIMPLE-CERT/ca");
            String signContent = URIPathUtil.getIAMCert("/v3/OS-SIMPLE-CERT/certificates");
            // Both IAM texts are needed. One null sends the whole request to SIA, whose JSON body
            // must use the keys "ca" and "signingCert" that downloadCertFile reads.
            if ((caContent == null) || (signContent == null)) {
                Map<String, String> httpHeaders = new HashMap<String, String>();
                httpHeaders.put("Content-Type", "application/x-pem-file");
                RestfulResponse certResponse =
                        HttpClientUtil.get("/rest/sia/v1/certificates?type=iam", httpHeaders, new HashMap<String, String>());
                String certContent = ResponseUtils.transferResponse(certResponse);

                certContentMap = JsonUtil.unMarshal(certContent, new MapTypeReference());
                LOGGER.info("Get cert file from SIA success.");
            } else {
                certContentMap.put("ca", caContent);
                certContentMap.put("signingCert", signContent);
            }
            return certContentMap;
        } catch (ServiceException | IOException e) {
            LOGGER.error("Get cert file from IAM ServiceException", e);
            return Collections.emptyMap();
        }
    }

}
