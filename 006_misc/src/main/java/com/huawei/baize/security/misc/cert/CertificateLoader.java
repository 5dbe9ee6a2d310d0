/*
 * Reads X.509 certificates, CRLs and key stores from files or streams, and writes them back as PEM
 * text or as key store files. Each path-based method checks that the file exists through
 * FileSecUtils, opens a stream and hands it to the stream overload, which does the parsing with a
 * JDK CertificateFactory or KeyStore. PKCS12 stores are opened through the BouncyCastle provider,
 * which is registered on first use if it was not present when the class was initialised. Every
 * failure is logged with its cause and rethrown as a CertCheckException with a generic message.
 */
package com.huawei.baize.security.misc.cert;

import com.huawei.baize.security.misc.cert.base.CertCheckException;
import com.huawei.baize.security.misc.cert.base.CertTypeEnum;
import com.huawei.baize.security.misc.io.FileSecUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * load and store certificates, crls and key stores
 */
public final class CertificateLoader {
    private static final Logger LOG = LoggerFactory.getLogger(CertificateLoader.class);
    // certificate factory type
    private static final String X509_TYPE = "X.509";
    /**
     * Shared log text for every certificate-loading failure; the thrown exceptions carry only a
     * generic message, so the log is where the real cause appears.
     */
    private static final String LOAD_CERTS_ERR_MSG = "loadCerts is error";
    /**
     * Looked up once, during class initialisation; a null value here is what makes
     * addBouncyCastleProvider register its own instance.
     */
    private static final Provider PROVIDER = Security.getProvider("BC");
    /**
     * PEM armour for CRLs; getPEMCRL wraps the Base64 body between this pair.
     */
    private static final String X_509_CRL_BEGIN = "-----BEGIN X509 CRL-----";
    private static final String X_509_CRL_END = "-----END X509 CRL-----";
    /**
     * PEM armour for certificates; getPEMCert wraps the Base64 body between this pair.
     */
    private static final String X_509_CERT_BEGIN = "-----BEGIN CERTIFICATE-----";
    private static final String X_509_CERT_END = "-----END CERTIFICATE-----";
    /**
     * Line ending written after each PEM armour line and after the Base64 body.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Not instantiable; every member is static.
     */
    private CertificateLoader() {
    }

    // ==========================================load certs=============================
    /**
     * loadCerts
     *
     * @param certPath certPath
     * @param passwd   passwd
     * @return [] X509Certificate
     * @throws CertCheckException securityCheckException
     */
    public static X509Certificate[] loadCerts(String certPath, char[] passwd) throws CertCheckException {
        // The type is chosen only by file suffix. Any path ending with neither the PKCS12 nor the
        // JKS suffix, including one with no suffix at all, is parsed as plain DER or PEM
        // certificates, and passwd is then ignored.
        if (certPath.endsWith(CertTypeEnum.PKCS12.getSuffix())) {
            // pkcs12 certs
            return loadCerts(certPath, CertTypeEnum.PKCS12, passwd);
        } else if (certPath.endsWith(CertTypeEnum.JKS.getSuffix())) {
            // jks
            return loadCerts(certPath, CertTypeEnum.JKS, passwd);
        } else {
            // der pem
            return loadCerts(certPath);
        }
    }

    /**
     * loadCerts
     *
     * @param inputStream inputStream
     * @param type        type
     * @param password    password
     * @return [] X509Certificate
     * @throws CertCheckException securityCheckException
     */
    public static X509Certificate[] loadCerts(InputStream inputStream, CertTypeEnum type, char[] password)
            throws CertCheckException {
        // Load failures inside loadKeyStore already become CertCheckException there; this catch
        // only covers KeyStoreException raised while reading aliases and certificates.
        try {
            KeyStore keyStore = loadKeyStore(inputStream, type, password);
            return loadX509Certificates(keyStore);
        } catch (KeyStoreException e) {
            LOG.error(LOAD_CERTS_ERR_MSG, e);
            throw new CertCheckException("certificate load fail");
        }
    }

    /**
     * loadCerts
     *
     * @param filePath file path
     * @param type type
     * @param password password
     * @return [] X509Certificate
     * @throws CertCheckException loadCertsException
     */
    public static X509Certificate[] loadCerts(
            String filePath, CertTypeEnum type, char[] password) throws CertCheckException {
        // Same flow as the stream overload, except that loadKeyStore also checks that the file
        // exists.
        try {
            KeyStore keyStore = loadKeyStore(filePath, type, password);
            return loadX509Certificates(keyStore);
        } catch (KeyStoreException e) {
            LOG.error(LOAD_CERTS_ERR_MSG, e);
            throw new CertCheckException("certificate load fail");
        }
    }

    /**
     * loadCerts
     *
     * @param inputStream inputStream
     * @return [] X509Certificate
     * @throws CertCheckException certCheckException
     */
    public static X509Certificate[] loadCerts(InputStream inputStream) throws CertCheckException {
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance(CertificateLoader.X509_TYPE);
            // Reads every certificate in the stream, so a file with several concatenated PEM
            // blocks yields all of them, in order.
            Collection<? extends Certificate> collection = certificateFactory.generateCertificates(inputStream);
            return collection.toArray(new X509Certificate[0]);
        } catch (CertificateException e) {
            LOG.error(LOAD_CERTS_ERR_MSG, e);
            throw new CertCheckException("certificate load fail");
        }
    }

    /**
     * loadCerts
     *
     * @param trustFilePath trustFilePath
     * @return X509Certificate[]
     * @throws CertCheckException securityCheckException
     */
    public static X509Certificate[] loadCerts(String trustFilePath) throws CertCheckException {
        // check trustCacert exist
        File trustCacertFile = FileSecUtils.getFile(trustFilePath);
        // Checked before opening so that a missing file gets its own log entry; only the file name
        // is logged, not the full path.
        if (!trustCacertFile.exists()) {
            LOG.error("cert file:{} not exits", trustCacertFile.getName());
            throw new CertCheckException("certificate load fail");
        }
        // try-with-resources closes the stream whether parsing succeeds or fails.
        try (InputStream isStream = Files.newInputStream(FileSecUtils.getPath(trustFilePath))) {
            return loadCerts(isStream);
        } catch (CertificateException | IOException e) {
            LOG.error(LOAD_CERTS_ERR_MSG, e);
            throw new CertCheckException("certificate load fail");
        }
    }

    /**
     * Builds the certificate array in the store's alias enumeration order. For example, with
     * aliases enumerated as ca1, ca2, server, ca3, where server is a key entry, the result is the
     * certificates of ca1, ca2 and server; ca3 is never read. For a key entry, getCertificate
     * returns the first certificate of its chain.
     */
    private static X509Certificate[] loadX509Certificates(KeyStore keyStore) throws KeyStoreException {
        // collect certificates up to and including the first key entry
        Enumeration<String> ksEnum = keyStore.aliases();
        List<X509Certificate> certList = new ArrayList<>();
        while (ksEnum.hasMoreElements()) {
            String keyAlias = ksEnum.nextElement();
            certList.add((X509Certificate) keyStore.getCertificate(keyAlias));
            // Checked after the add, so the first key entry's certificate is included before the
            // loop stops.
            if (keyStore.isKeyEntry(keyAlias)) {
                break;
            }
        }
        X509Certificate[] x509Certificates = new X509Certificate[certList.size()];
        certList.toArray(x509Certificates);
        return x509Certificates;
    }

    /**
     * Format PEM Encoding String.
     * The line limit is 64.
     *
     * @param pemContent pemContent
     * @return pem String
     */
    private static String formatCertContent(String pemContent) {
        // Inserts a line break after each full run of 64 characters. A 130-character body becomes
        // 64 chars, a break, 64 chars, a break and the last 2 chars. Base64 output has no line
        // terminators, so the dot matches every character.
        return pemContent.replaceAll("(.{64})", "$1" + System.lineSeparator());
    }

    private static byte[] getPEMCert(Certificate cert) throws CertificateEncodingException {
        // DER bytes of the certificate, which become the Base64 body of the PEM block.
        byte[] encode = cert.getEncoded();
        String content = formatCertContent(Base64.getEncoder().encodeToString(encode));
        // Each block ends with a line separator, so consecutive blocks written by storeCerts start
        // on fresh lines.
        final String strCert = X_509_CERT_BEGIN + LINE_SEPARATOR + content + LINE_SEPARATOR
                + X_509_CERT_END + LINE_SEPARATOR;
        // The text is pure ASCII, so UTF-8 yields exactly one byte per character.
        return strCert.getBytes(StandardCharsets.UTF_8);
    }

    // ==========================================store certs=============================
    /**
     * store the cert list in pem format
     *
     * @param certs  cert List
     * @param outStream outStream
     * @throws CertCheckException securityCheckException
     */
    public static void storeCerts(Certificate[] certs, OutputStream outStream) throws CertCheckException {
        // Rejected before anything is written, so the stream is left untouched for null or empty
        // input.
        if (certs == null || certs.length == 0) {
            throw new CertCheckException("cert list is null or empty");
        }
        try {
            // Certificates are written in array order. If one fails to encode, the ones before it
            // have already been written to the stream.
            for (Certificate cert : certs) {
                byte[] pem = getPEMCert(cert);
                outStream.write(pem);
            }
            // The stream is flushed but not closed; the caller owns it.
            outStream.flush();
        } catch (CertificateEncodingException | IOException e) {
            LOG.error("storeCerts is error", e);
            throw new CertCheckException("certificate store fail");
        }
    }

    /**
     * store the cert list in pem format
     *
     * @param certs  cert List
     * @param destination destination
     * @throws CertCheckException securityCheckException
     */
    public static void storeCerts(Certificate[] certs, String destination) throws CertCheckException {
        // Files.newOutputStream with no options creates the file or truncates an existing one, so
        // earlier content is replaced. The stream is closed here after storeCerts returns or
        // throws.
        try (OutputStream outStream = Files.newOutputStream(FileSecUtils.getPath(destination))) {
            storeCerts(certs, outStream);
        } catch (IOException e) {
            LOG.error("storeCerts is error", e);
            throw new CertCheckException("certificate store fail");
        }
    }

    // ==========================================load crl=============================
    /**
     * load crl from inputstream.
     *
     * @param inputStream inputStream
     * @return X509CRL
     * @throws CertCheckException certCheckException
     */
    public static X509CRL loadCRL(InputStream inputStream) throws CertCheckException {
        try {
            // Same factory type as X509_TYPE, written as a literal.
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            // Parses exactly one CRL from the stream and casts it to the X.509 form.
            return (X509CRL) certFactory.generateCRL(inputStream);
        } catch (CertificateException | CRLException e) {
            LOG.error("loadCRL is error", e);
            throw new CertCheckException("certificate load fail");
        }
    }

    /**
     * load crl from path.
     *
     * @param crlFilePath crlFilePath
     * @return X509CRL
     * @throws CertCheckException certCheckException
     */
    public static X509CRL loadCRL(String crlFilePath) throws CertCheckException {
        // Same existence check and stream handling as the certificate loaders.
        File crlFile = FileSecUtils.getFile(crlFilePath);
        if (!crlFile.exists()) {
            LOG.error("crlFilePath:{} not exits", crlFile.getName());
            throw new CertCheckException("certificate load fail");
        }
        try (InputStream inputStream = Files.newInputStream(FileSecUtils.getPath(crlFilePath))) {
            return loadCRL(inputStream);
        } catch (IOException e) {
            LOG.error("loadCRL is error", e);
            throw new CertCheckException("certificate load fail");
        }
    }

    /**
     * load crl list from file path.
     *
     * @param crlFilePath crlFilePath
     * @return X509CRL[]
     * @throws CertCheckException certCheckException
     */
    public static X509CRL[] loadCRLs(String crlFilePath) throws CertCheckException {
        // Same existence check as loadCRL, but all CRLs in the file are read.
        File crlFile = FileSecUtils.getFile(crlFilePath);
        if (!crlFile.exists()) {
            LOG.error("crlFilePath:{} not exits", crlFile.getName());
            throw new CertCheckException("certificate load fail");
        }
        try (InputStream inputStream = Files.newInputStream(FileSecUtils.getPath(crlFilePath))) {
            return loadCRLs(inputStream);
        } catch (IOException e) {
            LOG.error("loadCRLs is error", e);
            throw new CertCheckException("certificate load fail");
        }
    }

    /**
     * load crl list from inputstream.
     *
     * @param stream stream
     * @return X509CRL[]
     * @throws CertCheckException securityCheckException
     */
    public static X509CRL[] loadCRLs(InputStream stream) throws CertCheckException {
        try {
            CertificateFactory cf = CertificateFactory.getInstance(X509_TYPE);
            // Reads every CRL in the stream, so several concatenated blocks are returned together.
            Collection<? extends CRL> list = cf.generateCRLs(stream);
            return list.toArray(new X509CRL[0]);
        } catch (CertificateException | CRLException e) {
            LOG.error("loadCRLs is error", e);
            throw new CertCheckException("certificate load fail");
        }
    }

    // ==========================================store crl=============================
    private static byte[] getPEMCRL(CRL crl) throws CertCheckException, CRLException {
        // only X.509 crls can be encoded
        if (!(crl instanceof X509CRL)) {
            // A CertCheckException is not in storeCRLs' catch list, so it reaches the caller with
            // this message. Any CRLs before it have already been written.
            throw new CertCheckException("Unsupported CRL type: " + crl.getType());
        }
        X509CRL x509crl = (X509CRL) crl;
        byte[] encode = x509crl.getEncoded();
        String content = formatCertContent(Base64.getEncoder().encodeToString(encode));
        final String strCrl = X_509_CRL_BEGIN + LINE_SEPARATOR + content + LINE_SEPARATOR
                + X_509_CRL_END + LINE_SEPARATOR;
        return strCrl.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * store the crl list.
     *
     * @param crlList crlList
     * @param outStream outStream
     * @throws CertCheckException securityCheckException
     */
    public static void storeCRLs(CRL[] crlList, OutputStream outStream) throws CertCheckException {
        // Only null is rejected; an empty array writes nothing and just flushes the stream.
        if (crlList == null) {
            throw new CertCheckException("crl list is null or empty");
        }
        try {
            for (CRL crl : crlList) {
                byte[] pem = getPEMCRL(crl);
                outStream.write(pem);
            }
            // Flushed but not closed; the stream belongs to the caller.
            outStream.flush();
        } catch (CRLException | IOException e) {
            LOG.error("storeCRLs is error", e);
            throw new CertCheckException("certificate store fail");
        }
    }

    /**
     * store the crl list.
     *
     * @param crlList crlList
     * @param destination destination
     * @throws CertCheckException securityCheckException
     */
    public static void storeCRLs(CRL[] crlList, String destination) throws CertCheckException {
        // Creates or truncates the destination file, then closes it once storeCRLs finishes.
        try (OutputStream outStream = Files.newOutputStream(FileSecUtils.getPath(destination))) {
            storeCRLs(crlList, outStream);
        } catch (IOException e) {
            LOG.error("storeCerts is error", e);
            throw new CertCheckException("certificate store fail");
        }
    }

    /**
     * Holder class: the JVM builds the provider only when INSTANCE is first read, which happens
     * inside addBouncyCastleProvider, so no instance is created if BC was already registered.
     */
    private static class BcProviderInstance {
        private static final BouncyCastleProvider INSTANCE = new BouncyCastleProvider();
    }

    /**
     * PROVIDER never changes after class initialisation, so when it was null this runs on every
     * PKCS12 load. After the first time, Security.addProvider finds a provider with the same name
     * and leaves the list unchanged.
     */
    private static void addBouncyCastleProvider() {
        if (PROVIDER == null) {
            Security.addProvider(BcProviderInstance.INSTANCE);
        }
    }

    /**
     * load key store.
     *
     * @param inStream inStream
     * @param type type
     * @param password password
     * @return KeyStore
     * @throws CertCheckException certCheckException
     */
    public static KeyStore loadKeyStore(InputStream inStream, CertTypeEnum type, char[] password)
            throws CertCheckException {
        try {
            KeyStore ks;
            // PKCS12 is always requested from the "BC" provider by name; the registration just
            // before ensures it is found. Other types use the default provider lookup.
            if (type.equals(CertTypeEnum.PKCS12)) {
                addBouncyCastleProvider();
                ks = KeyStore.getInstance(type.getValue(), "BC");
            } else {
                ks = KeyStore.getInstance(type.getValue());
            }
            // The stream is read but not closed here; the path overload closes it. The password
            // array is not cleared, so its lifetime stays with the caller.
            ks.load(inStream, password);
            return ks;
        } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException
                 | NoSuchProviderException e) {
            LOG.error("loadKeyStore is error", e);
            throw new CertCheckException("certificate load fail");
        }
    }

    /**
     * load key store.
     *
     * @param filePath filePath
     * @param type type
     * @param password password
     * @return KeyStore
     * @throws CertCheckException certCheckException
     */
    public static KeyStore loadKeyStore(String filePath, CertTypeEnum type, char[] password)
            throws CertCheckException {
        File certFile = FileSecUtils.getFile(filePath);
        // Missing files fail early, before any stream is opened, with only the file name logged.
        if (!certFile.exists()) {
            LOG.error("serverFile:{} not exits", certFile.getName());
            throw new CertCheckException("certificate load fail");
        }
        try (InputStream fileInputStream = Files.newInputStream(FileSecUtils.getPath(filePath))) {
            // The stream is closed by try-with-resources after loading, whether it succeeds or
            // fails.
            return loadKeyStore(fileInputStream, type, password);
        } catch (IOException e) {
            LOG.error("loadKeyStore is error", e);
            throw new CertCheckException("certificate load fail");
        }
    }

    /**
     * store key store.
     *
     * @param sourceKs sourceKs
     * @param password password
     * @param destination destination
     * @throws CertCheckException certCheckException
     */
    public static void storeKeyStore(KeyStore sourceKs, char[] password, String destination)
            throws CertCheckException {
        // The destination is created or truncated, and the whole store is written protected by the
        // given password.
        try (OutputStream outputStream = Files.newOutputStream(FileSecUtils.getPath(destination))) {
            sourceKs.store(outputStream, password);
        } catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException e) {
            LOG.error("storeKeyStore is error", e);
            throw new CertCheckException("certificate store fail");
        }
    }
}
