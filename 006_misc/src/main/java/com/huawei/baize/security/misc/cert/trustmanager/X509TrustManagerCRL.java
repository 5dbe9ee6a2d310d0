/*
 * Extends the delegating wrapper so that each server or client chain check runs, in order, the
 * wrapped manager's validation, the optional ICertCheck callback, the optional ICRLCheck callback
 * and finally a revocation check against the stored CRLs. When the wrapper's authPeer flag is
 * false, both checks return at once and accept the chain. For every certificate, the CRL check
 * picks the stored CRLs from that certificate's issuer whose next update is still ahead. It fails
 * if none remain and otherwise hands each CRL to CertificateChecker. The stored CRL array is a
 * private copy that setCRLs replaces as a whole.
 */
package com.huawei.baize.security.misc.cert.trustmanager;

import com.huawei.baize.security.misc.cert.CertificateChecker;
import com.huawei.baize.security.misc.cert.base.CertCheckException;

import java.io.IOException;
import java.security.cert.CRL;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.net.ssl.X509TrustManager;

/**
 * x509证书管理类<br>
 * 提供带证书校验的TrustManager包装
 */
public class X509TrustManagerCRL extends X509TrustManagerWrapper {
    /**
     * A null or empty array turns the built-in revocation step off.
     */
    private CRL[] peerCRL;

    private ICertCheck certCheck;

    private ICRLCheck crlCheck;

    public X509TrustManagerCRL(X509TrustManager trustManager) {
        super(trustManager);
    }

    public X509TrustManagerCRL(X509TrustManager trustManager, CRL[] peerCRLs, ICertCheck certCheck, ICRLCheck crlCheck) {
        super(trustManager);

        // The array is cloned so later changes to the caller's array do not alter the CRLs used.
        if (peerCRLs == null) {
            this.peerCRL = null;
        } else {
            this.peerCRL = peerCRLs.clone();
        }

        this.certCheck = certCheck;
        this.crlCheck = crlCheck;
    }

    @Override
    public void checkServerTrusted(X509Certificate[] cerChain, String authType) throws CertificateException {
        // Returning here skips every step, including the wrapped manager, so a false authPeer
        // accepts any chain.
        if (!authPeer()) {
            return;
        }
        // Runs first, so callbacks and the CRL lookup only see chains the wrapped manager
        // accepted; its exception ends the check.
        super.checkServerTrusted(cerChain, authType);

        if (certCheck != null)
            certCheck.checkServerTrusted(cerChain);

        if (crlCheck != null)
            crlCheck.checkServerCRL(cerChain);

        // The same order and CRL step apply in checkClientTrusted below.
        if (peerCRL != null && peerCRL.length > 0) {
            validateCertCrl(cerChain);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] cerChain, String authType) throws CertificateException {
        if (!authPeer()) {
            return;
        }
        super.checkClientTrusted(cerChain, authType);

        if (certCheck != null)
            certCheck.checkClientTrusted(cerChain);

        if (crlCheck != null)
            crlCheck.checkClientCRL(cerChain);

        if (peerCRL != null && peerCRL.length > 0) {
            validateCertCrl(cerChain);
        }
    }

    private void validateCertCrl(X509Certificate[] cerChain) throws CertCheckException {
        // One collection and selector are reused for all certificates; clearing before each add
        // keeps the selector matching only the current issuer.
        Collection<String> col = new ArrayList<>(cerChain.length);
        X509CRLSelector crlSelector = new X509CRLSelector();
        for (X509Certificate certificate : cerChain) {
            String certIssuerName = certificate.getIssuerX500Principal().getName();

            col.clear();
            col.add(certIssuerName);
            try {
                // setIssuerNames parses the RFC 2253 name string and throws IOException if it
                // cannot; that case is reported as a missing CRL.
                crlSelector.setIssuerNames(col);
            } catch (IOException e) {
                throw new CertCheckException("No CRL is available. Please update the CRL.", e);
            }

            CRL[] validCRLs = filterCRL(crlSelector);
            // Every certificate in the chain needs at least one current CRL from its issuer, so a
            // single uncovered certificate rejects the whole chain.
            if (validCRLs.length == 0) {
                throw new CertCheckException("No CRL is available. Please update the CRL.");
            }

            for (CRL validCRL : validCRLs) {
                // Each matching CRL is passed to CertificateChecker, which decides whether this
                // certificate counts as revoked.
                CertificateChecker.checkCertRevoked(validCRL, certificate);
            }
        }
    }

    /**
     * Only called when peerCRL is non-null and non-empty; the result holds the stored CRLs that
     * match the selector and are not stale.
     */
    private CRL[] filterCRL(X509CRLSelector selector) {

        int crlLen = peerCRL.length;
        List<X509CRL> tempCrl = new ArrayList<>(crlLen);

        Date currentDate = new Date(System.currentTimeMillis());
        // Filter out any invalid CRLs that appear in the array.
        for (CRL crl : this.peerCRL) {
            if (selector.match(crl)) {
                // The cast holds because X509CRLSelector.match returns false for any CRL that is
                // not an X509CRL.
                X509CRL x509CRL = (X509CRL) crl;
                // A CRL whose next update time has already passed is dropped as stale; for
                // example, one whose next update was a minute ago is excluded.
                if (currentDate.before(x509CRL.getNextUpdate())) {
                    tempCrl.add(x509CRL);
                }
            }
        }

        return tempCrl.toArray(new CRL[0]);
    }

    /**
     * Remove the current CRL list and replace it with another one.
     *
     * @param crlList The new CRL to use
     */
    public void setCRLs(CRL[] crlList) {
        // Replaces the whole set with a copy; null disables the built-in revocation step for later
        // checks.
        if (crlList == null) {
            this.peerCRL = null;
        } else {
            this.peerCRL = crlList.clone();
        }
    }

    /**
     * The callbacks can be swapped after construction; null removes that step from later checks.
     */
    public void setCertCheck(ICertCheck iCertCheck) {
        this.certCheck = iCertCheck;
    }

    public void setCRLCheck(ICRLCheck iCrlCheck) {
        this.crlCheck = iCrlCheck;
    }
}
