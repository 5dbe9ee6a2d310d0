/*
 * Verifies and unwraps a PEM-encoded CMS signed token. decryptToken first checks that the signing
 * certificate chains to the CA file, then parses the CMS SignedData and verifies every signer
 * against the signing certificate's public key. Only then does it return the signed content as
 * UTF-8 text. Any failure or bad signature yields null with a logged error rather than an
 * exception. The static block registers the BouncyCastle provider, which getVerifier and the
 * inherited verifyCert look up by the name BC.
 */
package com.huawei.cloudsop.common.tokenhelper.adapter.vm.cert;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.cloudsop.common.tokenhelper.api.ITokenCms;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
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
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

/**
 * 验证代理token的签名正确性
 *
 */
public class TokenCmsImpl implements ITokenCms {
    private static final OssLog LOGGER = OssLogFactory.getLog(TokenCmsImpl.class);

    /**
     * Add the Security Provider Of The BC.
     */
    static {
        // Runs once when the class loads. Lookups by the name BC would fail with
        // NoSuchProviderException without it; a second registration of the same provider leaves
        // the list unchanged.
        Security.addProvider(new BouncyCastleProvider());
    }

    @Override
    public String decryptToken(String cms, String certPath, String caPath) {
        try {
            // Runs first so an untrusted certificate aborts with an exception before the token is
            // parsed. The same cert file is then used for the signature check.
            verifyCertificate(certPath, caPath);
            // 获取签名内容
            CMSSignedData signedData = getSignedData(cms);

            // 验证签名是否正确
            boolean valid = verifySignature(signedData, certPath);
            // A CMS with no signers, or with any signer that fails, ends here as null without a
            // log entry.
            if (!valid) {
                return null;
            }
            // getSignedContent is null for a detached signature. The resulting
            // NullPointerException ends in the generic catch below, so the method returns null.
            byte[] signedContent = (byte[]) signedData.getSignedContent().getContent();
            return new String(signedContent, StandardCharsets.UTF_8);
        } catch (UnsupportedEncodingException e) {
            LOGGER.error("Verify signature UnsupportedEncodingException error.");
        } catch (IOException e) {
            LOGGER.error("Verify signature IOException error.");
        } catch (CMSException e) {
            LOGGER.error("Verify signature CMSException error.");
        } catch (CertificateException e) {
            LOGGER.error("Verify signature CertificateException error.");
        } catch (OperatorCreationException e) {
            LOGGER.error("Verify signature OperatorCreationException error.");
        } catch (GeneralSecurityException e) {
            LOGGER.error("Verify signature GeneralSecurityException error.");
        } catch (Exception e) {
            LOGGER.error("Verify signature Exception error.", e);
        }
        return null;
    }

    /**
     * Reads only the first PEM block of the file and returns its decoded DER bytes. A file with no
     * PEM block makes readPemObject return null, and getContent then throws NullPointerException.
     */
    private byte[] getCertBytes(String path) throws IOException {
        try (PemReader pemReader = new PemReader(new BufferedReader(
                new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)))) {
            PemObject pemObject = pemReader.readPemObject();
            return pemObject.getContent();
        }
    }

    /**
     * Passes only when there is at least one signer and every signer verifies against the single
     * certificate at certPath. Certificates embedded in the CMS play no part.
     */
    private boolean verifySignature(CMSSignedData cmsSignedData, String certPath)
            throws IOException, CMSException, CertificateException, OperatorCreationException {
        SignerInformationStore signerInfos = cmsSignedData.getSignerInfos();
        Collection<SignerInformation> signers = signerInfos.getSigners();
        if (signers == null || signers.isEmpty()) {
            return false;
        }
        SignerInformationVerifier verifier = getVerifier(getCertBytes(certPath));
        for (SignerInformation signer : signers) {
            if (!signer.verify(verifier)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the verifier from the certificate's public key through the BC provider. The holder
     * constructor throws on bytes that are not a DER certificate.
     */
    private SignerInformationVerifier getVerifier(byte[] certBytes)
        throws IOException, CertificateException, OperatorCreationException {
        X509CertificateHolder certHolder = new X509CertificateHolder(certBytes);
        return new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(certHolder);
    }

    /**
     * The token must be PEM text. The first block's base64 body is decoded and parsed as CMS
     * SignedData; text with no PEM block fails with NullPointerException.
     */
    private CMSSignedData getSignedData(String cms) throws IOException, CMSException {
        try (PEMParser pemParser = new PEMParser(new StringReader(cms))) {
            byte[] signature = pemParser.readPemObject().getContent();
            return new CMSSignedData(signature);
        }
    }

    /**
     * Throws IOException for a null, empty or nonexistent path, so a bad path reaches
     * decryptToken's IOException branch.
     */
    private byte[] readCertContentFromFile(String filePath) throws IOException {
        if (StringUtils.isEmpty(filePath) || !Paths.get(filePath).toFile().exists()) {
            throw new IOException("file not exist.");
        }
        return FileUtils.readFileToByteArray(Paths.get(filePath).toFile());
    }

    /**
     * The cert file yields its first X.509 certificate, while every certificate in the CA file
     * becomes a candidate trust anchor. CertificateFactory accepts DER or PEM encoding. Any parse
     * or path-building failure is thrown to the caller.
     */
    private void verifyCertificate(String certPath, String caPath)
            throws GeneralSecurityException, IOException {
        byte[] certBytes = readCertContentFromFile(certPath);
        byte[] trustedCertBytes = readCertContentFromFile(caPath);

        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        try (
                InputStream certIns = new ByteArrayInputStream(certBytes);
                InputStream trustedCertIns = new ByteArrayInputStream(trustedCertBytes)
        ) {
            X509Certificate cert = (X509Certificate) certificateFactory.generateCertificate(certIns);
            Collection<? extends Certificate> trustedCerts = certificateFactory.generateCertificates(trustedCertIns);
            verifyCert(cert, trustedCerts);
        }
    }

}
