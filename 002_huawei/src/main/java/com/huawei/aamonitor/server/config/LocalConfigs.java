package com.huawei.aamonitor.server.config;

import com.huawei.aamonitor.exception.AamServiceException;
import com.huawei.aamonitor.server.config.entity.AAMConfig;
import com.huawei.aamonitor.server.config.entity.EtcdServerConfig;
import com.huawei.aamonitor.server.config.entity.KeyStoreConfig;
import com.huawei.aamonitor.util.ExceptionStackLogger;
import com.huawei.aamonitor.util.consts.AAMConst;
import com.huawei.aamonitor.util.encryption.ArbEncryption;
import com.huawei.aamonitor.util.etcd.AAMEtcdClient;
import com.huawei.aamonitor.util.file.AAMSecureFileUtil;
import com.huawei.aamonitor.util.log.LogbackUtil;
import com.huawei.raft.config.ClusterConfig;
import com.huawei.raft.config.NodeInfo;
import com.huawei.raft.utils.LoadInfoUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Logger;

public final class LocalConfigs {
    private static final Logger LOG = LogbackUtil.getInstance();

    private static final AAMConfig AAM_CONFIG = new AAMConfig();

    private static final EtcdServerConfig ETCD_SERVER_CONFIG = new EtcdServerConfig();

    private static final KeyStoreConfig KEY_STORE_CONFIG = new KeyStoreConfig();

    private static final Properties AAM_PROPERTIES = new Properties();

    private static final Map<String, String> REMOTE_ETCD_SERVERS_MAP = new ConcurrentHashMap<>();

    private LocalConfigs() {

    }

    public static ClusterConfig pureInit() {
        if (!init()) {
            LOG.error("LocalConfigs init error, stop.");
            return null;
        }
        final String urlLocal = ETCD_SERVER_CONFIG.getLocalEtcdServers();
        final String urlRemote = ETCD_SERVER_CONFIG.getRemoteEtcdServers();
        final String urlPublic = ETCD_SERVER_CONFIG.getPublicEtcdServers();
        final int outerPort = Integer.parseInt(LoadInfoUtils.getPortFromIpPortFormat(urlLocal));
        final int commonPort = outerPort + 1;
        final List<NodeInfo> listNodeInfo = LoadInfoUtils.loadIpsFromStrings(urlLocal, urlRemote, urlPublic);
        final String localIp = loadLocalIp();
        return new ClusterConfig(commonPort, outerPort, listNodeInfo, localIp);
    }

    public static SSLContext etcdSSLContext() {
        /*
         * 1、将连接ETCD服务器对应的客户端证书的路径和密码通过配置文件里的etcdKeystoreFile和etcdKeystorePhase完成初始化
         * 2、将连接ETCD服务器对应的服务端证书的路径和密码通过配置文件里的etcdTruststoreFile和etcdTruststorePhase完成初始化
         */
        SSLContext sslContext = null;
        String clientCertPath = AAM_PROPERTIES.getProperty("aam.local.etcdKeystoreFile");
        if (!AAMSecureFileUtil.isInSecureDirWithoutInput(clientCertPath)) {
            LOG.error("clientCertPath not in secure dir");
            return sslContext;
        }
        String trustCertPath = AAM_PROPERTIES.getProperty("aam.local.etcdTruststoreFile");
        if (!AAMSecureFileUtil.isInSecureDirWithoutInput(trustCertPath)) {
            LOG.error("trustCertPath not in secure dir");
            return sslContext;
        }
        char[] pwdOfks = null;
        char[] pwdOfts = null;
        try (InputStream inClientCert = Files.newInputStream(Paths.get(clientCertPath));
             InputStream inTrustCert = Files.newInputStream(Paths.get(trustCertPath))
        ) {
            String keyP = AAM_PROPERTIES.getProperty("aam.local.etcdKeystorePhase");
            pwdOfks = ArbEncryption.getInstance().decrypt(keyP.toCharArray());
            String trustP = AAM_PROPERTIES.getProperty("aam.local.etcdTruststorePhase");
            pwdOfts = ArbEncryption.getInstance().decrypt(trustP.toCharArray());
            if (pwdOfks == null || pwdOfts == null) {
                LOG.error("get LocalConfigs error");
                return null;
            }
            KeyStore ks = KeyStore.getInstance("JKS");
            KeyStore tks = KeyStore.getInstance("JKS");
            ks.load(inClientCert, pwdOfks);
            tks.load(inTrustCert, pwdOfts);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
            kmf.init(ks, pwdOfks);
            tmf.init(tks);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), SecureRandom.getInstanceStrong());
            sslContext = ctx;
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
            LOG.error("found error when load Manager or init SSLContext.");
            return null;
        } catch (KeyManagementException | CertificateException e) {
            LOG.error("failed to get SSLContext with KeyManagementException or CertificateException error.");
            return null;
        } catch (IOException e) {
            LOG.error("failed to get SSLContext with IOException.");
            return null;
        } finally {
            if (pwdOfks != null) {
                Arrays.fill(pwdOfks, '\u0000');
            }
            if (pwdOfts != null) {
                Arrays.fill(pwdOfts, '\u0000');
            }
        }
        return sslContext;
    }

    public static String loadLocalIp() {
        return LoadInfoUtils.getRealIPFromIPPortFormat(AAM_PROPERTIES.getProperty("aam.local.ip"));

    }

    public static boolean init() {
        try {
            readPropertiesFromFile(getConfigFile(), AAM_PROPERTIES);
            propGetRole();
            if ("master".equals(AAM_CONFIG.getRole()) || "slave".equals(AAM_CONFIG.getRole())) {
                initNce();
            } else if ("third".equals(AAM_CONFIG.getRole())) {
                initPublic();
            } else {
                LOG.error("role config false: aam.local.role is invalid");
                return false;
            }
        } catch (AamServiceException e) {
            LOG.error(e.getMessage());
            return false;
        }
        LOG.info("init OK.");
        return true;
    }

    private static void initNce() throws AamServiceException {
        propGetCertPathAndPwd();
        propGetPort();
        propGetMasterSite();
        propGetCertPwd();
        initPublic();
    }

    private static void initPublic() throws AamServiceException {
        propGetIP();
        propGetDcSerial();
        propGetEtcdServers();
        propGetSslProtocals();
        initSsl();
    }

    public static boolean initSsl() {
        propGetSslCiphers();
        propGetEtcdProtocals();
        return true;
    }

    private static void propGetRole() throws AamServiceException {
        String role = AAM_PROPERTIES.getProperty("aam.local.role");
        if (StringUtils.isEmpty(role)) {
            throw new AamServiceException("role config false: aam.local.role is empty");
        }
        AAM_CONFIG.setRole(role);
    }

    private static void propGetSslProtocals() {
        AAM_CONFIG.setSslProtocols(
            AAM_PROPERTIES.getProperty("aam.local.sslEnabledProtocols", "TLSv1.3,TLSv1.2"));
    }

    private static void propGetEtcdProtocals() {
        AAM_CONFIG.setEtcdProtocols(
            AAM_PROPERTIES.getProperty("aam.local.sslEtcdProtocols", "TLSv1.3,TLSv1.2"));
    }

    private static void propGetSslCiphers() {
        AAM_CONFIG.setSslCiphers(
            AAM_PROPERTIES.getProperty("aam.local.setEnabledCipherSuites",
                "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384,TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,TLS_AES_128_GCM_SHA256,TLS_AES_256_GCM_SHA384,TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256"));
    }

    public static String getRole() {
        return AAM_CONFIG.getRole();
    }

    private static void propGetCertPathAndPwd() throws AamServiceException {
        KEY_STORE_CONFIG.setPofks(AAM_PROPERTIES.getProperty("aam.local.pwdofks", "")
            .trim()
            .toCharArray());
        KEY_STORE_CONFIG.setPofts(AAM_PROPERTIES.getProperty("aam.local.pwdofts", "")
            .trim()
            .toCharArray());
        if ((null == getPwdofks() || null == getPwdofts())) {
            throw new AamServiceException("cert pwd not get");
        }
    }

    private static void propGetDcSerial() throws AamServiceException {
        ETCD_SERVER_CONFIG.setDcSerial(AAM_PROPERTIES.getProperty("aam.local.dcserial"));
        if (StringUtils.isEmpty(getDcSerial())) {
            throw new AamServiceException("dcSerial config false: aam.local.dcserial is null.");
        }
    }

    private static void propGetMasterSite() throws AamServiceException {
        ETCD_SERVER_CONFIG.setMasterSite(AAM_PROPERTIES.getProperty("aam.mastersite"));
        if (StringUtils.isEmpty(getMasterSite())) {
            throw new AamServiceException("mastersite config false: aam.local.mastersite is null.");
        }
    }

    private static void propGetCertPwd() throws AamServiceException {
        AAM_CONFIG.setClientCertPath(AAM_PROPERTIES.getProperty("aam.local.clientCertPath"));
        AAM_CONFIG.setTrustCertPath(AAM_PROPERTIES.getProperty("aam.local.trustCertPath"));
        if ((null == getClientCertPath() || null == getTrustCertPath())) {
            throw new AamServiceException("cert path not get");
        }
    }

    private static void propGetEtcdServers() throws AamServiceException {
        ETCD_SERVER_CONFIG.setLocalEtcdServers(AAM_PROPERTIES.getProperty("aam.local.etcdservers"));
        ETCD_SERVER_CONFIG.setRemoteEtcdServers(AAM_PROPERTIES.getProperty("aam.remote.1.etcdservers"));
        ETCD_SERVER_CONFIG.setPublicEtcdServers(AAM_PROPERTIES.getProperty("aam.public.etcdservers"));
        propGetPublicConnect();
        propGetRemoteEtcdMap();
        propGetRemoteConnect();
        propGetCompareDcSerial();
        propBuildEtcdServers();
        propGetEtcdKeyStore();
        propGetEtcdTrustStore();
    }

    private static void propGetCompareDcSerial() {
        AAM_CONFIG.setDcStatusKey(getDcSerial().compareTo(getPairDCSerial()) < 0 ? getDcSerial() + "_"
            + getPairDCSerial() : getPairDCSerial() + "_" + getDcSerial());
    }

    private static void propGetEtcdKeyStore() throws AamServiceException {
        LocalConfigs.setKeyStoreFile(AAM_PROPERTIES.getProperty("aam.local.etcdKeystoreFile"));
        KEY_STORE_CONFIG.setKeyStorePhase(AAM_PROPERTIES.getProperty("aam.local.etcdKeystorePhase")
            .toCharArray());
        if (null == getKeyStoreFile() || null == getKeyStorePhase()) {
            throw new AamServiceException("No keystore found, can not verify etcd server");
        }
    }

    private static void propGetEtcdTrustStore() {
        setTrustStoreFile(AAM_PROPERTIES.getProperty("aam.local.etcdTruststoreFile"));
        KEY_STORE_CONFIG.setTrustStorePhase(AAM_PROPERTIES.getProperty("aam.local.etcdTruststorePhase")
            .toCharArray());
        AAM_CONFIG.setKeyStoreAlias(
            AAM_PROPERTIES.getProperty("aam.local.etcdKeyStoreAlias", "1"));
        AAM_CONFIG.setTrustStoreAlias(
            AAM_PROPERTIES.getProperty("aam.local.etcdTrustStoreAlias", "ca"));
    }

    private static void propBuildEtcdServers() throws AamServiceException {
        if (null == getLocalEtcdServers()) {
            throw new AamServiceException("Configuration file error: aam.local.etcdservers=null.");
        }
        StringBuilder stringBuilder = new StringBuilder(getLocalEtcdServers());
        if (null == getPublicEtcdServers()) {
            throw new AamServiceException("Configuration file error: aam.public.etcdservers=null");
        }
        if (AAM_CONFIG.isPublicEtcdConnect() && !Objects.equals(getLocalEtcdServers(), getPublicEtcdServers())) {
            stringBuilder.append(',')
                .append(getPublicEtcdServers());
        } else {
            LOG.info("Do nothing, propBuildEtcdServers");
        }
        if (getRemoteEtcdServersMap().isEmpty()) {
            throw new AamServiceException("Configuration file error: no remote dc to monitor.");
        }
        if (AAM_CONFIG.isRemoteEtcdConnect()) {
            getRemoteEtcdServersMap().forEach((key, value) -> stringBuilder.append(',')
                .append(value));
        }
        ETCD_SERVER_CONFIG.setEtcdServers(stringBuilder.toString());
    }

    private static void propGetRemoteEtcdMap() {
        //只取第一个配置完整的远端站点
        for (int i = 1; i < 6; ++i) {
            String remoteDcSerial = AAM_PROPERTIES.getProperty("aam.remote." + i
                + ".dcserial");
            String remoteEtcdServers = AAM_PROPERTIES.getProperty("aam.remote." + i
                + ".etcdservers");
            if (!StringUtils.isEmpty(remoteDcSerial) && !StringUtils.isEmpty(remoteEtcdServers)) {
                // 格式{"dcSerial":"etcdServers"}
                ETCD_SERVER_CONFIG.setPairDCSerial(remoteDcSerial);
                getRemoteEtcdServersMap().put(remoteDcSerial, remoteEtcdServers);
                break;
            }
        }
    }

    private static void propGetRemoteConnect() {
        final String remoteConnect = AAM_PROPERTIES.getProperty("aam.remote.connect", "");
        switch (remoteConnect) {
            case "true":
            case "false":
                LOG.info("remoteEtcdConnect is {}", remoteConnect);
                AAM_CONFIG.setRemoteEtcdConnect(Boolean.parseBoolean(remoteConnect));
                break;
            default:
                LOG.info("remoteEtcdConnect is not set, use default false.");
                AAM_CONFIG.setRemoteEtcdConnect(false);
                break;
        }
    }

    private static void propGetPublicConnect() {
        final String publicConnect = AAM_PROPERTIES.getProperty("aam.public.connect", "");
        switch (publicConnect) {
            case "true":
            case "false":
                LOG.info("publicEtcdConnect is {}", publicConnect);
                AAM_CONFIG.setPublicEtcdConnect(Boolean.parseBoolean(publicConnect));
                break;
            default:
                LOG.info("publicEtcdConnect is not set, use default true.");
                AAM_CONFIG.setPublicEtcdConnect(true);
                break;
        }
    }

    private static void propGetPort() throws AamServiceException {
        try {
            int port = Integer.parseInt(AAM_PROPERTIES.getProperty("aam.local.port"));
            if (port < 0) {
                throw new AamServiceException("Port config false: aam.local.port={0}", port);
            }
            AAM_CONFIG.setPort(port);
        } catch (NumberFormatException e) {
            LOG.info("Using default port {}", AAMConst.DEFAULT_PORT);
            AAM_CONFIG.setPort(AAMConst.DEFAULT_PORT);
        }
    }

    private static void propGetIP() throws AamServiceException {
        AAM_CONFIG.setIp(AAM_PROPERTIES.getProperty("aam.local.ip"));
        if (StringUtils.isEmpty(getIp())) {
            throw new AamServiceException("Can not find configured ip.");
        }
    }

    public static boolean initAllEtcdClient() {
        final boolean connectTimesOut = !AAMEtcdClient.INSTANCE.connectByTestAll();
        if (connectTimesOut) {
            LOG.error("etcdClient connect by test all failed.");
            return false;
        }
        return true;
    }

    public static void readPropertiesFromFile(String tmpConfigFile, Properties properties) throws AamServiceException {
        if (!AAMSecureFileUtil.isInSecureDirWithoutInput(tmpConfigFile)) {
            throw new AamServiceException("Configuration file not in secure path, exit.");
        }
        try (InputStream in = Files.newInputStream(Paths.get(tmpConfigFile))) {
            properties.load(in);
        } catch (FileNotFoundException e) {
            throw new AamServiceException("Etcd configuration file not found at {0}.", tmpConfigFile);
        } catch (IOException e) {
            throw new AamServiceException("Etcd configuration file read IOException.",
                ExceptionStackLogger.getCallStack(e));
        }
    }

    public static int getPort() {
        return AAM_CONFIG.getPort();
    }

    public static String getIp() {
        String localIp = AAM_CONFIG.getIp();
        if (localIp == null || localIp.isEmpty()) {
            throw new UnsupportedOperationException();
        }
        return localIp;
    }

    public static String getEtcdServers() {
        return ETCD_SERVER_CONFIG.getEtcdServers();
    }

    public static String getDcStatusKey() {
        return AAM_CONFIG.getDcStatusKey();
    }

    public static String getRemoteEtcdServers() {
        return ETCD_SERVER_CONFIG.getRemoteEtcdServers();
    }

    public static String getLocalEtcdServers() {
        return ETCD_SERVER_CONFIG.getLocalEtcdServers();
    }

    private static String getPublicEtcdServers() {
        return ETCD_SERVER_CONFIG.getPublicEtcdServers();
    }

    public static String getDcSerial() {
        return ETCD_SERVER_CONFIG.getDcSerial();
    }

    public static String getMasterSite() {
        return ETCD_SERVER_CONFIG.getMasterSite();
    }

    public static Map<String, String> getRemoteEtcdServersMap() {
        return REMOTE_ETCD_SERVERS_MAP;
    }

    public static String getPairDCSerial() {
        return ETCD_SERVER_CONFIG.getPairDCSerial();
    }

    public static String getConfigFile() {
        return AAM_CONFIG.getConfigFile();
    }

    public static String getEtcdParamsFile() {
        return AAM_CONFIG.getEtcdParamsFile();
    }

    public static void setConfigFile(String configFile) {
        AAM_CONFIG.setConfigFile(configFile);
    }

    public static String getKeyStoreFile() {
        return AAM_CONFIG.getKeyStoreFile();
    }

    private static void setKeyStoreFile(String keyStoreFile) {
        if (keyStoreFile != null) {
            AAM_CONFIG.setKeyStoreFile(keyStoreFile);
        }
    }

    public static char[] getKeyStorePhase() {
        return ArbEncryption.getInstance()
            .decrypt(KEY_STORE_CONFIG.getKeyStorePhase());
    }

    public static String getTrustStoreFile() {
        return AAM_CONFIG.getTrustStoreFile();
    }

    private static void setTrustStoreFile(String trustStoreFile) {
        if (trustStoreFile != null) {
            AAM_CONFIG.setTrustStoreFile(trustStoreFile);
        }
    }

    public static char[] getTrustStorePhase() {
        return ArbEncryption.getInstance()
            .decrypt(KEY_STORE_CONFIG.getTrustStorePhase());
    }

    public static String getSslProtocols() {
        return AAM_CONFIG.getSslProtocols();
    }

    public static String getEtcdProtocols() {
        return AAM_CONFIG.getEtcdProtocols();
    }

    public static String getSslCiphers() {
        return AAM_CONFIG.getSslCiphers();
    }

    public static char[] getPwdofks() {
        return ArbEncryption.getInstance()
            .decrypt(KEY_STORE_CONFIG.getPofks());
    }

    public static char[] getPwdofts() {
        return ArbEncryption.getInstance()
            .decrypt(KEY_STORE_CONFIG.getPofts());
    }

    public static String getClientCertPath() {
        return AAM_CONFIG.getClientCertPath();
    }

    public static String getTrustCertPath() {
        return AAM_CONFIG.getTrustCertPath();
    }
}
