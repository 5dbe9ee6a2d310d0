package com.huawei.baize.security.misc.cert;

import com.huawei.baize.security.misc.cert.base.CertCheckException;
import com.huawei.baize.security.misc.cert.base.CertOIDEnum;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRL;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;

import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * check certificate
 */
public final class CertificateChecker {
    private static final Logger LOG = LoggerFactory.getLogger(CertificateChecker.class);
    /**
     * Signature algorithm names accepted by checkAlgorithm. The match ignores case, so
     * "sha256withrsa" passes as well.
     */
    private static final String[] SECURE_SIG_ALG_LIST = {"SHA256withRSA"};

    /**
     * Holds static checks only and is never instantiated.
     */
    private CertificateChecker() {
    }

    /**
     * check ca self certificate.
     *
     * @param x509Certs x509Certs
     * @throws CertCheckException certCheckException
     */
    public static void checkRootCA(X509Certificate[] x509Certs) throws CertCheckException {
        // The array passes if any one of its certificates is a self-signed CA. An empty array
        // matches nothing and throws. A null array throws NullPointerException from Arrays.stream.
        boolean isRootCA = Arrays.stream(x509Certs)
                .anyMatch(CertificateChecker::checkRootCA); // true: x509Certs include ca cert
        if (!isRootCA) {
            throw new CertCheckException("certificate not ca cert");
        }
    }

    /**
     * check certificate is ca.
     *
     * @param x509Cert x509Cert
     * @return boolean
     */
    public static boolean checkRootCA(X509Certificate x509Cert) {
        // All three tests must hold, and && stops at the first false one. The signature is
        // verified only after subject and issuer names agree.
        return checkSelfSubEqIssuer(x509Cert) &&
                // signed by its own key
                checkSelfSigned(x509Cert) &&
                // subject is ca
                checkCACert(x509Cert);
    }

    /**
     * subject equal issuer.
     *
     * @param x509Cert x509Cert
     * @return boolean
     */
    public static boolean checkSelfSubEqIssuer(X509Certificate x509Cert) {
        // check subject == issuer
        return x509Cert.getSubjectX500Principal().getName().equals(x509Cert.getIssuerX500Principal().getName());
    }

    /**
     * verify self signed .
     *
     * @param x509Cert x509
     * @return boolean
     */
    public static boolean checkSelfSigned(X509Certificate x509Cert) {
        // A failed verification is logged and returned as false rather than thrown. This lets
        // callers such as checkRootCA go on to test other certificates.
        try {
            PublicKey publicKey = x509Cert.getPublicKey();
            // verify the signature with the certificate's own public key
            x509Cert.verify(publicKey);
            return true;
        } catch (CertificateException | NoSuchAlgorithmException | InvalidKeyException | SignatureException
                 | NoSuchProviderException e) {
            LOG.error("checkSelfSigned is failed", e);
            return false;
        }
    }

    /**
     * check cert is ca cert.
     *
     * @param x509Cert x509Cert
     * @return boolean
     */
    public static boolean checkCACert(X509Certificate x509Cert) {
        // check BasicConstraints
        int pathLen = x509Cert.getBasicConstraints();
        // getBasicConstraints returns -1 when the certificate is not a CA. A CA with no path
        // length limit returns Integer.MAX_VALUE, so any value of 0 or above is accepted.
        if (pathLen < 0) {
            LOG.error("checkCACert is failed, the value of basicConstraints is less than 0.");
            return false;
        }
        // check KeyUsage
        boolean[] kuBoolArr = x509Cert.getKeyUsage();
        // if keyUsage is null, certSign option default value is true
        if (kuBoolArr != null) {
            // keyCertSign is index 5, so an array shorter than 6 cannot hold it. Testing the
            // length first keeps the index in bounds. An absent keyUsage extension allows any
            // usage.
            if (kuBoolArr.length < CertificateParser.KEY_USAGE_MIN_SIZE
                    || !kuBoolArr[CertificateParser.KU_KEY_CERT_SIGN]) {
                LOG.error("checkSelfSigned is failed, keyUsage len is less than 6 or cert has invalid ca");
                return false;
            }
        }
        return true;
    }

    /**
     * check certificate expire.
     *
     * @param x509 certificate
     * @throws CertCheckException certCheckException
     */
    public static void checkDate(X509Certificate x509) throws CertCheckException {
        try {
            // Compares against the current time. Both the not-yet-valid and the expired case
            // become the same CertCheckException.
            x509.checkValidity();
        } catch (CertificateNotYetValidException | CertificateExpiredException e) {
            throw new CertCheckException("certificate out of date", e);
        }
    }

    /**
     * check certificate expire.
     *
     * @param x509   certificate
     * @param before before day
     * @throws CertCheckException certCheckException
     */
    public static void checkDate(X509Certificate x509, int before) throws CertCheckException {
        // With before = 30, the certificate must stay valid for at least 30 more days. A negative
        // value accepts a certificate that expired up to that many days ago. An end date exactly
        // equal to the shifted date passes, and notBefore is not checked here.
        Date addDate = DateUtils.addDays(new Date(), before);
        Date endDate = x509.getNotAfter();
        if (addDate.after(endDate)) {
            throw new CertCheckException("certificate out of date");
        }
    }

    /**
     * check signature algorithm and rsa length.
     *
     * @param x509 certificate
     * @throws CertCheckException certCheckException
     */
    public static void checkAlgorithm(X509Certificate x509) throws CertCheckException {
        String sigAlg = x509.getSigAlgName();
        boolean sigAlgResult = false;
        for (String value : SECURE_SIG_ALG_LIST) {
            if (value.equalsIgnoreCase(sigAlg)) {
                sigAlgResult = true;
                break;
            }
        }
        // The algorithm name is checked before the key, and both failures share one message.
        if (!sigAlgResult) {
            throw new CertCheckException("certificate sig alg name or key error");
        }
        RSAPublicKey rsaPublicKey = (RSAPublicKey) x509.getPublicKey();
        // The RSA key size is the modulus bit length. For example, a 1024-bit key is rejected and
        // a 2048-bit key passes.
        if (rsaPublicKey.getModulus().bitLength() < CertificateParser.RSA_KEY_MIN_LEN) {
            throw new CertCheckException("certificate sig alg name or key error");
        }
    }

    /**
     * check certificate version.
     *
     * @param x509 certificate
     * @throws CertCheckException certCheckException
     */
    public static void checkVersion(X509Certificate x509) throws CertCheckException {
        // getVersion counts from 1, so 3 means an X.509 v3 certificate.
        if (CertificateParser.VERSION_3 != x509.getVersion()) {
            throw new CertCheckException("certificate version is not x509 v3");
        }
    }

    /**
     * whether the issuer and subject key match.
     *
     * @param subCert   the subCert
     * @param superCert the superCert
     * @throws CertCheckException certCheckException
     */
    public static void checkKeyFlag(X509Certificate subCert, X509Certificate superCert)
            throws CertCheckException {
        // The issuer's subject key identifier must equal the child's authority key identifier,
        // compared as hex strings. If either extension or its key identifier is missing, the check
        // fails.
        String subjectKeyFlag = CertificateParser.getExtendKeyFlag(superCert, CertOIDEnum.SUBJECT_KEY_FLAG);
        String issuerKeyFlag = CertificateParser.getExtendKeyFlag(subCert, CertOIDEnum.ISSUER_KEY_FLAG);
        if (subjectKeyFlag == null
                || issuerKeyFlag == null) {
            throw new CertCheckException("certificate issuer not find");
        }
        if (!Objects.equals(issuerKeyFlag, subjectKeyFlag)) {
            throw new CertCheckException("certificate issuer not find");
        }
    }

    /**
     * check cert in crl.
     *
     * @param x509crl x509CRL
     * @param x509    certificate
     * @throws CertCheckException securityCheckException
     */
    public static void checkCertRevoked(CRL x509crl, X509Certificate x509) throws CertCheckException {
        if (x509crl.isRevoked(x509)) {
            throw new CertCheckException("certificate is in crl");
        }
    }

    /**
     * check certs in crl.
     *
     * @param x509crl x509CRL
     * @param x509s   certificates
     * @throws CertCheckException securityCheckException
     */
    public static void checkCertRevoked(CRL x509crl, X509Certificate[] x509s) throws CertCheckException {
        // Stops at the first revoked certificate. An empty array passes.
        for (X509Certificate x509 : x509s) {
            checkCertRevoked(x509crl, x509);
        }
    }
}
