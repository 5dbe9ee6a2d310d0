/*
 * Declares the token CMS contract. Its default PKIX check lets implementations decide whether a
 * certificate chains to a set of trusted certificates.
 */
package com.huawei.cloudsop.common.tokenhelper.api;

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

public interface ITokenCms {
    /**
     * Twelve hours, 43,200,000 milliseconds. verifyCert judges validity at this offset after the
     * certificate's notBefore.
     */
    long DAY_OF_HALF = TimeUnit.HOURS.toMillis(12);

    String decryptToken(String cms, String certPath, String caPath);

    /**
     * 校验证书链是否可信
     */
    default void verifyCert(X509Certificate cert,
                            Collection<? extends Certificate> trustedCerts)
            throws GeneralSecurityException {
        X509CertSelector selector = new X509CertSelector();
        selector.setCertificate(cert);

        Set<TrustAnchor> anchors = new HashSet<>();
        for (Certificate trustedCert : trustedCerts) {
            if (trustedCert instanceof X509Certificate) {
                anchors.add(new TrustAnchor((X509Certificate) trustedCert, null));
            }
        }

        // Anchors come only from X509 entries. An empty anchor set makes this constructor throw
        // InvalidAlgorithmParameterException.
        PKIXBuilderParameters params = new PKIXBuilderParameters(anchors, selector);
        // No CRL or OCSP lookup is done.
        params.setRevocationEnabled(false);
        long beforeTime = cert.getNotBefore().getTime();
        // The check time is fixed rather than the current clock. With notBefore at 00:00 the path
        // is validated as of 12:00 that day.
        params.setDate(new Date(beforeTime + DAY_OF_HALF));
        Set<X509Certificate> intermediateCertSet = new HashSet<>();
        // The target goes into the store so the builder can find it through the selector. build
        // throws CertPathBuilderException when no path to an anchor exists.
        intermediateCertSet.add(cert);
        CertStore certStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(intermediateCertSet), "BC");
        params.addCertStore(certStore);
        CertPathBuilder builder = CertPathBuilder.getInstance("PKIX", "BC");
        builder.build(params);
    }
}
