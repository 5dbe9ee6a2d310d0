/*
 * Builds a TLS server socket that demands client certificates, using a key store and a trust store
 * whose paths and passwords come from LocalConfigs. createSSLServerSocket first asks getSSLContext
 * for a context. Each failure in checking paths, loading stores or initializing the context is
 * logged and turned into null, so the caller of createSSLServerSocket also gets null instead of an
 * exception for those cases. Enabled protocols and cipher suites are read from the configuration
 * on each call.
 */
package com.huawei.aamonitor.util.socket;

import com.huawei.aamonitor.server.config.LocalConfigs;
import com.huawei.aamonitor.util.file.AAMFileUtil;
import com.huawei.aamonitor.util.file.AAMSecureFileUtil;
import com.huawei.aamonitor.util.log.LogbackUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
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

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.logging.log4j.Logger;

/**
 * Socket工具类，提供创建SSLSocket方法。
 *
 *
 */
public final class SocketUtil {

    private static final Logger LOGGER = LogbackUtil.getInstance();

    private SocketUtil() {
    }

    /**
     * 生成一个已初始化完成的SSLServerSocket服务端Socket。
     *
     * @param addr 绑定的ip地址
     * @param port 绑定的端口
     * @return SSLServerSocket
     * @throws IOException IO异常
     */
    public static ServerSocket createSSLServerSocket(InetAddress addr, int port) throws IOException {
        SSLContext ctx = getSSLContext();
        // A null context means the stores could not be loaded, and it reaches the caller as a null
        // socket rather than an exception.
        if (ctx == null) {
            LOGGER.error("get SSLContext error.");
            return null;
        }
        // A backlog of 0 lets the socket implementation choose its default queue length.
        ServerSocket serverSocket = ctx.getServerSocketFactory().createServerSocket(port, 0, addr);
        if (serverSocket instanceof SSLServerSocket) {
            LOGGER.info("SocketUtil createServerSocket success");
            SSLServerSocket sslServerSocket = (SSLServerSocket) serverSocket;
            // Protocols and ciphers are comma-separated config values passed exactly as split.
            // Each entry must therefore match a supported name with no surrounding spaces.
            sslServerSocket.setEnabledProtocols(LocalConfigs.getSslProtocols().split(","));
            sslServerSocket.setEnabledCipherSuites(LocalConfigs.getSslCiphers().split(","));
            // Handshakes fail unless the client presents a certificate that the trust store
            // accepts.
            sslServerSocket.setNeedClientAuth(true);
            return sslServerSocket;
        } else {
            // Closes the unexpected non-TLS socket so the bound port is released before returning
            // null.
            serverSocket.close();
            return null;
        }
    }

    /**
     * 根据配置文件获取SSLContext
     *
     * @return SSLContext
     */
    public static SSLContext getSSLContext() {
        InputStream inClientCert = null;
        InputStream inTrustCert = null;
        try {
            String clientCertPath = LocalConfigs.getClientCertPath();
            // Each path must pass the secure-directory check before its file is opened.
            if (!AAMSecureFileUtil.isInSecureDirWithoutInput(clientCertPath)) {
                LOGGER.error("clientCertPath not in secure dir");
                return null;
            }
            inClientCert = Files.newInputStream(Paths.get(clientCertPath));
            String trustCertPath = LocalConfigs.getTrustCertPath();
            if (!AAMSecureFileUtil.isInSecureDirWithoutInput(trustCertPath)) {
                LOGGER.error("trustCertPath not in secure dir");
                return null;
            }
            inTrustCert = Files.newInputStream(Paths.get(trustCertPath));
            char[] pwdOfks = LocalConfigs.getPwdofks();
            char[] pwdOfts = LocalConfigs.getPwdofts();
            // Both passwords are required. The key store password also unlocks the private key in
            // kmf.init.
            if (pwdOfks == null || pwdOfts == null) {
                LOGGER.error("get LocalConfigs error");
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
            // The passwords are zeroed once the stores and factories have used them, so they do
            // not stay in memory longer than needed.
            Arrays.fill(pwdOfks, Character.MIN_VALUE);
            Arrays.fill(pwdOfts, Character.MIN_VALUE);
            return ctx;
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException exception) {
            LOGGER.error("found error when load Manager or init SSLContext.");
            return null;
        } catch (KeyManagementException exception) {
            LOGGER.error("failed to get SSLContext with KeyManagementException error.");
            return null;
        } catch (CertificateException exception) {
            LOGGER.error("failed to get SSLContext with CertificateException.");
            return null;
        } catch (IOException exception) {
            LOGGER.error("failed to get SSLContext with IOException.");
            return null;
        } finally {
            // Runs on every exit, including the early returns, so whichever streams were opened
            // get closed.
            AAMFileUtil.close(inTrustCert, inClientCert);
        }
    }
}
