/*
 * Turns a token into the signed content of a CMS message, after checking that a signing
 * certificate verifies against a CA bundle and that every signer in the message verifies against
 * that certificate. pkiCms2Plain has CertificateUtil write both PEM files when either is missing,
 * converts the token with token2cms, and hands the result to decryptToken. If the result is empty
 * and reTry is set, it rewrites the files once and tries again. decryptToken checks the
 * certificate chain first, then parses the CMS, then checks the signatures, and logs every failure
 * and returns it as null.
 */
package com.huawei.bsp.biz.audit.adapter.vm.cert;

import com.huawei.bsp.biz.audit.api.IPki;
import com.huawei.bsp.biz.audit.model.CertificateUtil;
import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.remoteservice.exception.ServiceException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.util.io.pem.PemReader;

public class PkiImpl implements IPki {
    private static final OssLog LOGGER = OssLogFactory.getLog(PkiImpl.class);

    /**
     * Both paths are built once, at class load, from the app share directory, so a later change of
     * that directory is not seen here.
     */
    private static final String SIGN_CERT_FILE = DefaultEnvUtil.getAppShareDir() + File.separator
                                                 + "etc" + File.separator + "authconf" + File.separator + "certificates" +
                                                 File.separator + "signing_cert.pem";

    private static final String CA_CERT_FILE = DefaultEnvUtil.getAppShareDir() + File.separator + "etc"
                                               + File.separator + "authconf" + File.separator + "certificates"
                                               + File.separator + "ca.pem";

    static {
        // Registering the provider here is what lets getVerifier ask for the provider by the name
        // "BC"; without it, building the verifier fails.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * A directory at the path also counts as existing.
     */
    private static boolean isFileNoExists(String filePath) {
        // 判断文件是否存在
        return !(new File(filePath).exists());
    }

    @Override
    public String pkiCms2Plain(String token, boolean reTry) throws ServiceException {
        // Either file missing triggers a rewrite before the first attempt, so decryptToken never
        // starts with an absent file it could have had.
        if (isFileNoExists(SIGN_CERT_FILE) || isFileNoExists(CA_CERT_FILE)) {
            CertificateUtil.writeCertToFile();
        }
        String cms = token2cms(token);
        String content = decryptToken(cms, SIGN_CERT_FILE, CA_CERT_FILE);
        // The retry runs only when the first result is null or "" and reTry is true; the same cms
        // is checked again against freshly written files, and a second failure is returned as is.
        if (StringUtils.isEmpty(content) && reTry) {
            CertificateUtil.writeCertToFile();
            content = decryptToken(cms, SIGN_CERT_FILE, CA_CERT_FILE);
        }
        return content;
    }

    @Override
    public String decryptToken(String cms, String certPath, String caPath) {
        try {
            // The chain check comes first, so a certificate that does not verify against the CA
            // bundle stops the call before any CMS parsing; whatever it throws ends in the catch
            // blocks below as null.
            verifyCertificate(certPath, caPath);
            CMSSignedData signedData = getSignedData(cms);
            boolean valid = verifySignature(signedData, certPath);
            if (!valid) {
                return null;
            }
            // If the message carries no encapsulated content, getSignedContent returns null and
            // the resulting NullPointerException is caught by the last handler.
            return new String((byte[]) signedData.getSignedContent().getContent(), StandardCharsets.UTF_8);
        } catch (UnsupportedEncodingException e) {
            LOGGER.error("Verify signature UnsupportedEncodingException error.");
            return null;
        } catch (IOException e) {
            LOGGER.error("Verify signature IOException error.");
            return null;
        } catch (CMSException e) {
            LOGGER.error("Verify signature CMSException error.");
            return null;
        } catch (CertificateException e) {
            LOGGER.error("Verify signature CertificateException error.");
            return null;
        } catch (OperatorCreationException e) {
            LOGGER.error("Verify signature OperatorCreationException error.");
            return null;
        } catch (GeneralSecurityException e) {
            LOGGER.error("Verify signature GeneralSecurityException error.");
            return null;
        } catch (Exception e) {
            LOGGER.error("Verify signature Exception error.", e);
            return null;
        }
    }

    private byte[] getCertBytes(String path) throws IOException {
        try (PemReader reader = new PemReader(new BufferedReader(
                new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)))) {
            // Only the first PEM block of the file is read and its DER body returned; a file with
            // no PEM block makes readPemObject return null.
            return reader.readPemObject().getContent();
        }
    }

    private boolean verifySignature(CMSSignedData cmsSignedData, String certPath)
            throws IOException, CMSException, CertificateException, OperatorCreationException {
        SignerInformationStore signers = cmsSignedData.getSignerInfos();
        // The verifier is built before the signer count is checked, so an unreadable certificate
        // file throws even for a message with no signers.
        SignerInformationVerifier verifier = getVerifier(getCertBytes(certPath));
        // An empty signer set is rejected rather than passing vacuously; otherwise one failing
        // signer rejects the whole message.
        if (signers.size() == 0) {
            return false;
        }
        for (SignerInformation signer : signers.getSigners()) {
            if (!signer.verify(verifier)) {
                return false;
            }
        }
        return true;
    }

    private SignerInformationVerifier getVerifier(byte[] certBytes)
            throws IOException, CertificateException, OperatorCreationException {
        X509CertificateHolder certHolder = new X509CertificateHolder(certBytes);
        // Signatures are checked against the public key of this single certificate.
        return new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(certHolder);
    }

    private CMSSignedData getSignedData(String cms) throws IOException, CMSException {
        // 对包含验证的数据进行解码
        try (PEMParser parser = new PEMParser(new StringReader(cms))) {
            // Only the first PEM object in the string is used; its decoded body is taken as the
            // DER-encoded CMS structure.
            byte[] signature = parser.readPemObject().getContent();
            return new CMSSignedData(signature);
        }
    }

    private byte[] readCertContentFromFile(String filePath) throws IOException {
        // A null, empty or nonexistent path all give the same IOException; a directory passes this
        // check but fails in readFileToByteArray.
        if (StringUtils.isEmpty(filePath) || !Paths.get(filePath).toFile().exists()) {
            throw new IOException("file not exist.");
        }
        return FileUtils.readFileToByteArray(Paths.get(filePath).toFile());
    }

    private void verifyCertificate(String certPath, String caPath) throws GeneralSecurityException, IOException {
        byte[] certBytes = readCertContentFromFile(certPath);
        byte[] trustedCertBytes = readCertContentFromFile(caPath);
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        try (InputStream certIns = new ByteArrayInputStream(certBytes);
             InputStream trustedCertIns = new ByteArrayInputStream(trustedCertBytes)) {
            // Only the first certificate in the signing file is parsed, while every certificate in
            // the CA file goes into the trusted set passed to verifyCert.
            X509Certificate cert = (X509Certificate) factory.generateCertificate(certIns);
            Collection<? extends Certificate> trustedCerts = factory
                    .generateCertificates(trustedCertIns);
            verifyCert(cert, trustedCerts);
        }
    }
}
