package com.huawei.aamonitor.cert.util;

import com.huawei.aamonitor.cert.mgmt.CertManifestMgmt;
import com.huawei.aamonitor.exception.CertException;
import com.huawei.aamonitor.exception.FileException;
import com.huawei.aamonitor.util.EnvsUtil;
import com.huawei.aamonitor.util.ExceptionStackLogger;
import com.huawei.aamonitor.util.SystemToolUtil;
import com.huawei.aamonitor.util.file.AAMFileUtil;
import com.huawei.aamonitor.util.file.AAMSecureFileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import javax.naming.directory.NoSuchAttributeException;

/**
 * Read configuration file util
 *
 */
public final class ConfUtil {
    /**
     * Construct conf util.
     */
    private ConfUtil() {
    }

    /**
     * Get ip from configure file.
     *
     * @return The ip string.
     * @throws FileException File operation error occur.
     */
    public static String getIpFromConf() throws FileException {
        Properties properties = getProperties();
        String localIp = properties.getProperty("aam.local.ip");
        if (localIp != null) {
            // Brackets are stripped, so an IPv6 value such as "[::1]" comes back as "::1". Returns
            // null when the key is absent.
            localIp = localIp.replace("[", "").replace("]", "");
        }
        return localIp;
    }


    /**
     * Get local datacenter.
     *
     * @return the local datacenter.
     * @throws FileException File operation error occur.
     */
    public static String getLocalDc() throws FileException {
        Properties properties = getProperties();
        // Returns null when aam.local.dcserial is not set.
        return properties.getProperty("aam.local.dcserial");
    }

    /**
     * Get all properties.
     *
     * @return The Properties instance.
     * @throws FileException File operation error occur.
     */
    private static Properties getProperties() throws FileException {
        String fileName = EnvsUtil.getMonitorRoot() + File.separator + "conf"
                + File.separator + "aam.properties";
        // The file is opened only after it passes the secure-directory check.
        if (!AAMSecureFileUtil.isInSecureDirWithoutInput(fileName)) {
            throw new FileException("aam.properties not in secure path.");
        }

        try (InputStream in = Files.newInputStream(Paths.get(fileName))) {
            Properties prop = new Properties();
            prop.load(in);
            return prop;
        } catch (IOException e) {
            throw new FileException("aam.properties read exception.", ExceptionStackLogger.getCallStack(e));
        }
    }

    /**
     * Get etcd ssl key encrypted password.
     *
     * @return key password
     * @throws CertException cert singular error occur.
     */
    public static String getSSLEncryptedPwd() throws CertException {
        try {
            // Returns the encrypted value as stored in the manifest; it is not decrypted here.
            return CertManifestMgmt.getSslManifest("server_key.pem", "keyPass");
        } catch (IOException | FileException | NoSuchAttributeException e) {
            SystemToolUtil.println("failed to get server key keypass, found error IOException or FileException.");
            throw new CertException("failed to get server key keypass", ExceptionStackLogger.getCallStack(e));
        }
    }

    /**
     * Get etcd ca key encrypted password.
     *
     * @return key password.
     * @throws CertException cert singular error occur.
     */
    public static String getCAEncryptedPwd() throws CertException {
        try {
            return CertManifestMgmt.getCaManifest("ca_key.pem", "keyPass");
        } catch (IOException | FileException | NoSuchAttributeException e) {
            SystemToolUtil.println("failed to get ca key keypass, found error IOException or FileException.");
            throw new CertException("failed to get ca key keypass", ExceptionStackLogger.getCallStack(e));
        }
    }

    /**
     * Get etcd p12 encrypted password.
     *
     * @return p12 password.
     * @throws CertException cert singular error occur.
     */
    public static String getP12ExportEncryptedPwd() throws CertException {
        try {
            return CertManifestMgmt.getSslManifest("server.p12", "storePass");
        } catch (IOException | FileException | NoSuchAttributeException e) {
            SystemToolUtil.println("failed to get server p12 storepass, found error IOException or FileException.");
            throw new CertException("failed to get server p12 storepass", ExceptionStackLogger.getCallStack(e));
        }
    }

    /**
     * Get monitor client jks encrypted password.
     *
     * @return jks password
     * @throws FileException File operation error occur.
     */
    public static String getMonitorClientEncryptedPwd() throws FileException {
        // Unlike getProperties, this path is made canonical first and then checked with
        // isInSecureDir.
        String canicalPath = AAMFileUtil.getCanonicalPath(CertPathUtil.getMonitorConfFolder() + File.separator + "aam.properties");
        if (!AAMSecureFileUtil.isInSecureDir(canicalPath)) {
            throw new FileException("aam.properties not in secure path");
        }

        try (InputStream in = Files.newInputStream(Paths.get(canicalPath))) {
            Properties prop = new Properties();
            prop.load(in);
            return prop.getProperty("aam.local.etcdKeystorePhase");
        } catch (IOException e) {
            // A read error returns "" and a missing key returns null, so callers have to handle
            // both empty results.
            return "";
        }
    }

    /**
     * get monitor heartbeat encrypted pwd
     *
     * @return heartbeat encrypted password
     * @throws FileException aam.properties is not in a secure path.
     */
    public static String getMonitorHeartbeatEncryptedPwd() throws FileException {
        String canicalPath = AAMFileUtil.getCanonicalPath(CertPathUtil.getMonitorConfFolder() + File.separator + "aam.properties");
        if (!AAMSecureFileUtil.isInSecureDir(canicalPath)) {
            throw new FileException("aam.properties not in secure path");
        }

        try (InputStream in = Files.newInputStream(Paths.get(canicalPath))) {
            Properties prop = new Properties();
            prop.load(in);
            // Same contract as getMonitorClientEncryptedPwd: null if the key is missing, and ""
            // with a printed message if the read fails.
            return prop.getProperty("aam.local.pwdofks");
        } catch (IOException e) {
            SystemToolUtil.println("failed to get aam.local.pwdofks");
            return "";
        }
    }
}
