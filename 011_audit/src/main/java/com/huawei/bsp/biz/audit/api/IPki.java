/*
 * Declares the PKI operations the audit code uses: turning a token into plain text, and decrypting
 * a CMS token with a signing certificate file and a CA file. Two default methods support
 * implementations. token2cms rewraps a raw token as a PEM-style CMS block, and verifyCert checks a
 * certificate against trusted certificates using the PKIX path builder from the BC provider.
 */
package com.huawei.bsp.biz.audit.api;

import com.huawei.bsp.remoteservice.exception.ServiceException;

import java.security.GeneralSecurityException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * @desc PKI接口
 */
public interface IPki {

    /**
     *  定义有效日期
     */
    long DAY_OF_HALF = TimeUnit.HOURS.toMillis(12L);

    /**
     * PKI加解密
     *
     * @param token token
     * @param reTry whether to download the certificates again and retry once when decryption fails
     * @return String
     * @throws ServiceException
     */
    String pkiCms2Plain(String token, boolean reTry) throws ServiceException;

    /**
     * 解密Token
     *
     * @param cms the token as CMS (PEM)
     * @param certPath the signing certificate file
     * @param caPath the CA certificate file
     * @return String
     */
    String decryptToken(String cms, String certPath, String caPath);

    /**
     * 格式化Token
     *
     * @param token token
     * @return cms
     */
    default String token2cms(String token) {
        // Every '-' in the token becomes '/' before wrapping, and a null token throws
        // NullPointerException here.
        String copyToken = token.replace('-', '/');
        StringBuilder formattedToken = new StringBuilder();
        String lineSeparator = System.getProperty("line.separator");
        formattedToken.append("-----BEGIN CMS-----").append(lineSeparator);
        int lineLength = 64;
        // Splits the token into 64-character lines, each followed by the platform line separator;
        // a 130-character token gives lines of 64, 64 and 2, and an empty token gives only the
        // header and footer.
        for (int index = 0; index < copyToken.length(); index += lineLength) {
            if (index + lineLength < copyToken.length()) {
                formattedToken.append(copyToken, index, index + lineLength);
            } else {
                formattedToken.append(copyToken.substring(index));
            }
            formattedToken.append(lineSeparator);
        }
        formattedToken.append("-----END CMS-----").append(lineSeparator);
        return formattedToken.toString();
    }

    /**
     * 验证证书
     *
     * @param cert X509Certificate
     * @param trustedCerts Collection
     * @throws GeneralSecurityException
     */
    default void verifyCert(X509Certificate cert, Collection<? extends Certificate> trustedCerts)
            throws GeneralSecurityException {
        X509CertSelector selector = new X509CertSelector();
        selector.setCertificate(cert);

        // Non-X509 entries are skipped; if no anchor remains, the PKIXBuilderParameters
        // constructor throws InvalidAlgorithmParameterException.
        Set<TrustAnchor> anchors = new HashSet<>();
        for (Certificate trustedCert : trustedCerts) {
            if (trustedCert instanceof X509Certificate) {
                anchors.add(new TrustAnchor((X509Certificate)trustedCert, null));
            }
        }

        PKIXBuilderParameters params = new PKIXBuilderParameters(anchors, selector);

        params.setRevocationEnabled(false);
        long beforeTime = cert.getNotBefore().getTime();
        // Validity is judged at notBefore plus DAY_OF_HALF (12 hours, 43,200,000 ms) instead of
        // the current time, and revocation checking is off.
        params.setDate(new Date(beforeTime + DAY_OF_HALF));
        Set<X509Certificate> intermediateCertSet = new HashSet<>();
        intermediateCertSet.add(cert);

        // The store holds only cert itself, so the builder finds no intermediate certificates and
        // an anchor must have issued cert directly.
        CertStore certStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(intermediateCertSet),
                "BC");
        params.addCertStore(certStore);

        CertPathBuilder builder = CertPathBuilder.getInstance("PKIX", "BC");

        // Returning normally means a path was built; a failed build throws
        // CertPathBuilderException, and a missing BC provider gives NoSuchProviderException.
        builder.build(params);
    }
}
