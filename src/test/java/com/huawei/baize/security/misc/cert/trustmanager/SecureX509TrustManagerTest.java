/*
 * Tests the CRL-aware trust managers from SecureX509TrustManager.getWrappedTrustManagers in two
 * ways: inside a real TLS handshake over loopback, and by calling checkClientTrusted directly. A
 * single TestPki and a server leaf with serial 7 are built once for the class. Each test then
 * changes only the CRL it passes in, so the same chain passes or fails depending on whether its
 * serial is revoked.
 */
package com.huawei.baize.security.misc.cert.trustmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.huawei.baize.security.misc.cert.TestPki;
import com.huawei.baize.security.misc.cert.base.CertCheckException;

import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SecureX509TrustManagerTest {
    private static TestPki pki;

    private static KeyPair serverKeys;

    private static X509Certificate server;

    /**
     * Runs once, before both tests, which share the CA and the server leaf; the server serial
     * stays 7 for every CRL below.
     */
    @BeforeAll
    static void pki() throws Exception {
        pki = new TestPki();
        serverKeys = TestPki.newKeys();
        server = pki.leaf("server", 7, serverKeys);
    }

    @Test
    void handshakeChecksTheCrl() throws Exception {
        // crl(8) revokes a serial no certificate here carries, so the handshake completes; crl(7)
        // revokes the server leaf, so the client fails with an SSLException.
        handshake(pki.crl(8));
        assertThrows(SSLException.class, () -> handshake(pki.crl(7)));
    }

    @Test
    void clientChainsGetHooksAndCrlCheck() throws Exception {
        List<String> calls = new ArrayList<>();
        // Records which callback the trust manager invokes and, for client chains, the leaf
        // subject as rendered by getName().
        ICertCheck certCheck = new ICertCheck() {
            public void checkServerTrusted(X509Certificate[] chain) {
                calls.add("server");
            }

            public void checkClientTrusted(X509Certificate[] chain) {
                calls.add("client " + chain[0].getSubjectX500Principal().getName());
            }
        };
        // Client chain with the leaf (serial 9) first and the CA second.
        X509Certificate[] chain = {pki.leaf("client", 9, TestPki.newKeys()), pki.ca};
        // This overload also takes the check hook; the first returned manager starts with an empty
        // CRL.
        X509TrustManagerCRL tm = SecureX509TrustManager.getWrappedTrustManagers(new X509Certificate[] {pki.ca},
            new X509CRL[] {pki.crl()}, certCheck, null)[0];
        tm.checkClientTrusted(chain, "RSA");
        // Only the client hook ran, and it ran exactly once.
        assertEquals(List.of("client CN=client"), calls);
        // setCRLs replaces the lists on the same manager; once serial 9 is revoked, the same chain
        // is rejected with CertCheckException.
        tm.setCRLs(new X509CRL[] {pki.crl(9)});
        assertThrows(CertCheckException.class, () -> tm.checkClientTrusted(chain, "RSA"));
    }

    /**
     * The server gets its key from an in-memory JKS store that holds the leaf plus CA chain. The
     * client trusts only the CA and checks against the given CRL. Port 0 takes a free port, with a
     * backlog of 1, on loopback.
     */
    private static void handshake(X509CRL crl) throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(null, null);
        ks.setKeyEntry("server", serverKeys.getPrivate(), new char[] {'p'}, new Certificate[] {server, pki.ca});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, new char[] {'p'});
        SSLContext serverCtx = SSLContext.getInstance("TLS");
        serverCtx.init(kmf.getKeyManagers(), null, null);
        SSLContext clientCtx = SSLContext.getInstance("TLS");
        clientCtx.init(null, SecureX509TrustManager.getWrappedTrustManagers(new X509Certificate[] {pki.ca},
            new X509CRL[] {crl}), null);
        try (SSLServerSocket listener = (SSLServerSocket) serverCtx.getServerSocketFactory()
            .createServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            // The accepting side writes one byte. If the client refuses the server, the exception
            // here is swallowed and the failure shows up on the client side.
            Thread accept = new Thread(() -> {
                try (SSLSocket s = (SSLSocket) listener.accept()) {
                    s.getOutputStream().write(42);
                } catch (Exception ignored) {
                    // the client refused the server
                }
            });
            accept.start();
            try (SSLSocket client = (SSLSocket) clientCtx.getSocketFactory()
                .createSocket(listener.getInetAddress(), listener.getLocalPort())) {
                // The first read drives the handshake; getting 42 back shows that the client
                // accepted the server chain.
                assertEquals(42, client.getInputStream().read());
            } finally {
                // Waits at most ten seconds for the accept thread before the listener is closed.
                accept.join(10_000);
            }
        }
    }
}
