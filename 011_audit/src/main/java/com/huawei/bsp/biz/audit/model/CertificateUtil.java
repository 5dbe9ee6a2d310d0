/*
 * Fetches the CA and signing certificates from a REST endpoint and writes each non-empty one as a
 * PEM file under the application share directory. writeCertToFile is the entry point. It calls
 * getResultForCertificates, which returns null for a null response, a non-200 status, a
 * ServiceException or a body that cannot be parsed, and then calls writeFile once for each
 * certificate. writeFile sets permissions only on a directory or file it creates and then
 * overwrites the content. I/O failures are logged rather than thrown, so callers get no signal of
 * success.
 */
package com.huawei.bsp.biz.audit.model;

import com.huawei.bsp.biz.rest.RestAdapter;
import com.huawei.bsp.biz.rest.RestfulProxy;
import com.huawei.bsp.biz.rest.gapi.impl.ServiceTokenHelperImpl;
import com.huawei.cloudsop.tokenhelper.util.PathUtil;
import com.huawei.bsp.biz.util.JsonUtil;
import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.util.restclient.Restful;
import com.huawei.bsp.roa.util.restclient.RestfulParametes;
import com.huawei.bsp.roa.util.restclient.RestfulResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class CertificateUtil {
    private static final OssLog LOGGER = OssLogFactory.getLog(CertificateUtil.class);

    private static final String CERT_URL = "/unisess/v1/certificates";

    private static final String FILE_PERMISION = "600";

    private static final String DIR_PERMISION = "700";

    /**
     * Resolved once, when the class loads, from DefaultEnvUtil.getAppShareDir(); both certificate
     * file paths are built from it.
     */
    private static final String CERT_ROOT = DefaultEnvUtil.getAppShareDir() + File.separator + "etc"
            + File.separator + "authconf" + File.separator + "certificates";

    private static final String SIGN_CERT_FILE = CERT_ROOT + File.separator + "signing_cert.pem";

    private static final String CA_CERT_FILE = CERT_ROOT + File.separator + "ca.pem";

    /**
     * Write cert to file.
     */
    public static void writeCertToFile() {
        Certificates certificates = getResultForCertificates();

        // A null result stands for any of the fetch failures, and nothing is written in that case.
        if (certificates == null) {
            LOGGER.error("caCert is null or empty, no need to write!");
        } else {
            String caCert = certificates.getCa();
            String signCert = certificates.getSigningCert();
            // The CA and signing certificates are written independently, so a missing or empty
            // value for one does not stop the other.
            if (caCert != null && !caCert.isEmpty()) {
                writeFile(caCert, CA_CERT_FILE);
            }

            if (signCert != null && !signCert.isEmpty()) {
                writeFile(signCert, SIGN_CERT_FILE);
            }
        }
    }

    /**
     * Write a text to a file
     *
     * @param text     the text content to be written to the file
     * @param filePath the file path
     */
    private static void writeFile(String text, String filePath) {
        try {
            File file = new File(filePath);
            File parent = file.getParentFile();
            if (null == parent) {
                throw new IOException("parent is null");
            }
            // Permissions are applied only to items this call creates; an existing directory or
            // file keeps whatever permissions it already has. When the directory is new, its
            // permission is set before the file is created inside it.
            if (!parent.exists()) {
                if (!parent.mkdirs()) {
                    LOGGER.error("creat certificates dir failed");
                    throw new IOException("creat certificates dir failed");
                }
                PathUtil.setFilePermision(parent.toPath(), DIR_PERMISION);
                createFile(file);
                PathUtil.setFilePermision(file.toPath(), FILE_PERMISION);
            } else if (!file.exists()) {
                createFile(file);
                PathUtil.setFilePermision(file.toPath(), FILE_PERMISION);
            }

            // FileOutputStream opened without append truncates an existing file, so each call
            // replaces the previous certificate text.
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            LOGGER.error("write file exception!", e);
        }
    }

    private static void createFile(File file) throws IOException {
        // createNewFile returns false when the file already exists; this is only logged, and
        // writeFile goes on to write. A null file is skipped.
        if (null != file && !file.createNewFile()) {
            LOGGER.error("create file failed, file name: " + file.getName());
        }
    }


    private static Certificates getResultForCertificates() {
        try {
            Restful rest = RestfulProxy.getRestful(new ServiceTokenHelperImpl());
            RestfulParametes restParameters = new RestfulParametes();

            // A plain GET with no parameters, sent through a Restful client built with the service
            // token helper.
            RestfulResponse rsp = new RestAdapter(rest).get(CERT_URL, restParameters);

            if (null == rsp) {
                return null;
            }

            // A non-200 status throws ServiceException, and the outer catch turns it into a logged
            // null return.
            if (200 != rsp.getStatus()) {
                LOGGER.error("failed to getResult.");
                throw new ServiceException("get Certificates ERROR");
            } else {
                try {
                    String certStr = rsp.getResponseContent();
                    LOGGER.warn("get certificates success");
                    // The JSON body is mapped onto Certificates, which ignores unknown properties;
                    // a parse IOException gives null.
                    return JsonUtil.unMarshal(certStr, Certificates.class);
                } catch (IOException e) {
                    LOGGER.error("get Certificates unmarshal error");
                    return null;
                }

            }
        } catch (ServiceException e) {
            LOGGER.error("getResult catch an exception:", e);
            return null;
        }
    }
}
