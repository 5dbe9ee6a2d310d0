package com.huawei.baize.security.misc.cert;

import com.huawei.baize.security.misc.cert.base.CertAlgorithmEnum;
import com.huawei.baize.security.misc.cert.base.CertCheckException;
import com.huawei.baize.security.misc.cert.base.CertOIDEnum;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.xml.bind.DatatypeConverter;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * certificate utils
 */
public final class CertificateParser {
    /**
     * defined in RFC 5280, is an array of bits (where the left-most bit is bit 0 and the right-most bit is bit n-1).
     * This index is Activate keyCertSign in the KeyUsage flag.
     */
    public static final int KU_KEY_CERT_SIGN = 5;

    /**
     * defined in RFC 5280, is an array of bits (where the left-most bit is bit 0 and the right-most bit is bit n-1).
     * The smallest array of bits is bit 0~5, which has 6 bits in total.
     */
    public static final int KEY_USAGE_MIN_SIZE = 6;
    /**
     * X509Certificate.getVersion counts from 1, so this value means X.509 v3.
     */
    public static final int VERSION_3 = 3;
    /**
     * The minimum RSA modulus length in bits accepted by checkAlgorithm.
     */
    public static final int RSA_KEY_MIN_LEN = 2048;
    private static final Logger LOG = LoggerFactory.getLogger(CertificateParser.class);

    private CertificateParser() {
    }

    /**
     * generate fingerprint.
     *
     * @param certificate certificate
     * @param arithmetic arithmetic
     * @return String
     * @throws CertCheckException cert check exception
     */
    public static String getFingerPrint(X509Certificate certificate, CertAlgorithmEnum arithmetic)
            throws CertCheckException {
        try {
            // The algorithm value must be a MessageDigest algorithm name. The digest covers the
            // whole DER encoding, and the result is lowercase hex with two characters per byte; a
            // 32-byte digest gives 64 characters.
            MessageDigest md = MessageDigest.getInstance(arithmetic.getValue());
            md.update(certificate.getEncoded());
            byte[] digest = md.digest();
            String fingerPrint = DatatypeConverter.printHexBinary(digest);
            return fingerPrint.toLowerCase(Locale.ENGLISH);
        } catch (NoSuchAlgorithmException | CertificateEncodingException e) {
            LOG.error("getFingerPrint is error", e);
            throw new CertCheckException("certificate verify fail");
        }
    }

    /**
     * get issuer super cert.
     *
     * @param subCert   subCert
     * @param superCerts superCerts
     * @return X509Certificate
     * @throws CertCheckException certCheckException
     */
    public static X509Certificate getIssuerCert(X509Certificate subCert, X509Certificate[] superCerts)
            throws CertCheckException {
        X509Certificate targetCert = null;

        // The first candidate wins if its subject equals the child's issuer, its key verifies the
        // child's signature, and it passes checkCACert. A candidate that fails verification is
        // logged and skipped. An empty array throws.
        for (X509Certificate superCert : superCerts) {
            try {
                // X500Principal.equals compares canonical forms of the names, not their string
                // spellings.
                if (superCert.getSubjectX500Principal().equals(subCert.getIssuerX500Principal())) {
                    PublicKey publicKey = superCert.getPublicKey();
                    subCert.verify(publicKey);
                    if (CertificateChecker.checkCACert(superCert)) {
                        targetCert = superCert;
                        break;
                    }
                }
            } catch (CertificateException | NoSuchAlgorithmException | InvalidKeyException
                     | NoSuchProviderException | SignatureException e) {
                LOG.error("getIssuerCert is error", e);
            }
        }

        if (targetCert == null) {
            throw new CertCheckException("certificate issuer not find");
        }

        return targetCert;
    }

    /**
     * get extend key flag.
     *
     * @param certificate certificate
     * @param oIDEnum oIDEnum
     * @return String
     */
    public static String getExtendKeyFlag(X509Certificate certificate, CertOIDEnum oIDEnum) {
        String result = null;
        byte[] tmpExtData = certificate.getExtensionValue(oIDEnum.getValue());
        if (null != tmpExtData) {
            // getExtensionValue returns the extension value still wrapped in a DER OCTET STRING,
            // so it is unwrapped once before parsing. A missing extension gives null.
            ASN1OctetString asn1OctString = ASN1OctetString.getInstance(tmpExtData);
            byte[] tmpData = asn1OctString.getOctets();
            if (null == tmpData) {
                return null;
            }

            byte[] octKeyIdentifier;
            if (CertOIDEnum.SUBJECT_KEY_FLAG.equals(oIDEnum)) {
                SubjectKeyIdentifier subKeyIdentifier = SubjectKeyIdentifier.getInstance(tmpData);
                octKeyIdentifier = subKeyIdentifier.getKeyIdentifier();
            } else {
                AuthorityKeyIdentifier authorKeyIdentifier = AuthorityKeyIdentifier.getInstance(tmpData);
                octKeyIdentifier = authorKeyIdentifier.getKeyIdentifier();
            }
            if (octKeyIdentifier != null) {
                // Hex.encode yields lowercase ASCII hex, which is the form checkKeyFlag compares.
                // An authority key identifier without a keyIdentifier field leaves the result
                // null.
                result = new String(Hex.encode(octKeyIdentifier));
            }
        }
        return result;
    }

    /**
     * get cn,
     * CN the common name of an object.
     * commonName identifies a person or device.
     *
     * @param certificate certificate
     * @return common name, or null if the subject does not have exactly one CN
     */
    public static String getCommonName(X509Certificate certificate) {
        String cn = null;
        String subject = certificate.getSubjectDN().toString();
        // The subject's string form is reparsed with BouncyCastle. If it has no CN, or more than
        // one, the method returns null.
        X500Name x500 = new X500Name(subject);
        RDN[] rdn = x500.getRDNs(BCStyle.CN);
        if (rdn.length == 1) {
            cn = rdn[0].getFirst().getValue().toString();
        }
        return cn;
    }
}
