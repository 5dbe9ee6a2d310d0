/*
 * Runs the AA-Monitor daemon as a separate JVM against a one-node raft server started once for all
 * tests. Setup copies the test key and trust stores into the monitor root, exports one certificate
 * as PEM to two paths under the store root, and waits until the client reports version "1.1". Each
 * test writes `aam.properties` and starts the daemon. It then polls a check, restarting the daemon
 * if it has exited, and kills it in `finally`. `send` makes a mutual-TLS connection using the same
 * stores, writes one JSON line and parses the one line it reads back.
 */
package com.huawei.aamonitor.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.raft.RaftTestEnv;
import com.huawei.raft.bean.etcdbean.EtcdNode;
import com.huawei.raft.client.outer.RaftRequestClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The AA-Monitor daemon (AAMonitor, roles master and third) against a one-node raft server: it registers its
 * order key, writes the DC status key, records certificate expiry dates and answers ping/info on its TLS listener.
 */
class AAMonitorTest {
    private static final Path MONITOR_ROOT = RaftTestEnv.MONITOR_ROOT;

    private static RaftTestEnv env;

    private static RaftRequestClient client;

    @BeforeAll
    static void startServer() throws Throwable {
        env = new RaftTestEnv();
        env.startNode("127.0.0.1", "127.0.0.1");
        // the listener's key pair is the store client's; ca.cer and server.cer as the deadline checkers read them
        Files.copy(RaftTestEnv.KEY_STORE, MONITOR_ROOT.resolve("keystore/clientCert.keystore"));
        // The daemon's listener and `send` load the same two stores, so both ends of the TLS
        // connection use one key pair.
        Files.copy(RaftTestEnv.TRUST_STORE, MONITOR_ROOT.resolve("keystore/trustCert.keystore"));
        // Exports the "aam" certificate in RFC (PEM) form to two paths; each parent directory is
        // created first so keytool can write the file.
        for (String cer : new String[] {"ca/ca.cer", "ssl/server.cer"}) {
            Files.createDirectories(RaftTestEnv.ETCD_ROOT.resolve(cer).getParent());
            RaftTestEnv.keytool("-exportcert", "-rfc", "-alias", "aam", "-keystore", RaftTestEnv.KEY_STORE.toString(),
                "-storepass", RaftTestEnv.STORE_PWD, "-file", RaftTestEnv.ETCD_ROOT.resolve(cer).toString());
        }
        env.writeClientConf("127.0.0.9", "127.0.0.1");
        client = new RaftRequestClient();
        // Retries for up to 60 until the client gets version "1.1", meaning the server answers.
        RaftTestEnv.await(60, () -> assertEquals("1.1", client.version()));
    }

    @AfterAll
    static void stopServer() throws Exception {
        client.close();
        env.close();
    }

    /**
     * Starts the daemon and waits for check; a daemon that exits because its one connection test to the store timed
     * out on a busy machine (cold TLS handshake) is started again.
     */
    private static Process runMonitor(String role, String ip, int port, Executable check) throws Throwable {
        // A one-element array, because the lambda below replaces the process and captured locals
        // must be effectively final.
        Process[] monitor = {startMonitor(role, ip, port)};
        try {
            RaftTestEnv.await(120, () -> {
                // Restarts only a process that has exited; a process that is alive but not ready
                // yet is left running while the check is retried.
                if (!monitor[0].isAlive()) {
                    monitor[0] = startMonitor(role, ip, port);
                }
                check.execute();
            });
            // Returns whichever process was running when the check passed, so the caller kills the
            // right one.
            return monitor[0];
        } catch (Throwable e) {
            // On timeout or failure, kills the current process and waits for it to end before
            // rethrowing, so no daemon outlives the test.
            monitor[0].destroyForcibly().waitFor();
            throw e;
        }
    }

    private static Process startMonitor(String role, String ip, int port) throws Exception {
        // Takes the keystore phase from the "third" properties whatever the role; 28 is the length
        // of "aam.local.etcdKeystorePhase=", and `orElseThrow` fails when the line is missing.
        String phase = env.aamProperties("third", ip, "127.0.0.1").lines()
            .filter(l -> l.startsWith("aam.local.etcdKeystorePhase=")).findFirst().orElseThrow().substring(28);
        // The same phase is used as both the keystore and the truststore password.
        String conf = env.aamProperties(role, ip, "127.0.0.1") + "aam.local.port=" + port + "\naam.mastersite=primary\n"
            + "aam.local.clientCertPath=" + MONITOR_ROOT.resolve("keystore/clientCert.keystore") + "\n"
            + "aam.local.trustCertPath=" + MONITOR_ROOT.resolve("keystore/trustCert.keystore") + "\n"
            + "aam.local.pwdofks=" + phase + "\naam.local.pwdofts=" + phase + "\n";
        // Every start rewrites the single conf file, including restarts.
        Files.write(MONITOR_ROOT.resolve("conf/aam.properties"), conf.getBytes(StandardCharsets.UTF_8));
        // `redirectOutput(File)` truncates, so a restart replaces the earlier `<role>.log`.
        return RaftTestEnv.java("-Dbase.dir=" + MONITOR_ROOT, AAMonitor.class.getName())
            .redirectOutput(MONITOR_ROOT.resolve(role + ".log").toFile()).start();
    }

    private static JSONObject send(int port, String command) throws Exception {
        char[] pwd = RaftTestEnv.STORE_PWD.toCharArray();
        KeyStore ks = KeyStore.getInstance("JKS");
        KeyStore ts = KeyStore.getInstance("JKS");
        try (InputStream k = Files.newInputStream(RaftTestEnv.KEY_STORE);
             InputStream t = Files.newInputStream(RaftTestEnv.TRUST_STORE)) {
            ks.load(k, pwd);
            ts.load(t, pwd);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, pwd);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
        tmf.init(ts);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        try (SSLSocket socket = (SSLSocket) ctx.getSocketFactory().createSocket("127.0.0.9", port)) {
            // The auto-flushing `println` sends the command with a line terminator.
            new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8).println(command);
            return JSON.parseObject(new BufferedReader(new InputStreamReader(socket.getInputStream(),
                StandardCharsets.UTF_8)).readLine());
        }
    }

    @Test
    void masterRegistersRecordsDeadlinesAndAnswersOnTls() throws Throwable {
        int port;
        // Binding port 0 and closing the socket yields a currently free port for the daemon's
        // listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Process master = runMonitor("master", "127.0.0.9", port,
            () -> assertEquals("pong", send(port, "{\"command\":\"ping\"}").get("command")));
        try {
            RaftTestEnv.await(30, () -> {
                // Exactly one monitor entry is expected, with a TTL of 15.
                List<EtcdNode> monitors = client.listDir("/monitor/cluster/primary/monitors");
                assertEquals(1, monitors.size());
                assertEquals(Integer.valueOf(15), monitors.get(0).getTtl());
            });
            // "unknow" is the value expected in the store, spelled that way.
            assertEquals("unknow", client.get("/monitor/status/primary_secondary").getNode().getValue());
            RaftTestEnv.await(30, () -> {
                // Each of the five deadline keys must hold a positive number.
                for (String cert : new String[] {"CA", "SSL", "MC", "MH", "expire_time"}) {
                    assertTrue(Long.parseLong(client.get("/monitor/deadline/127.0.0.9/" + cert).getNode()
                        .getValue()) > 0);
                }
            });
            JSONObject info = send(port, "{\"command\":\"info\"}");
            // The info reply also carries the command "pong".
            assertEquals("pong", info.get("command"));
            assertFalse(String.valueOf(info.get("status")).isEmpty());
        } finally {
            master.destroyForcibly().waitFor();
        }
    }

    @Test
    void thirdRecordsDeadlinesAndKeepsRunning() throws Throwable {
        Process third = runMonitor("third", "127.0.0.8", 0, () -> assertTrue(Long.parseLong(
            client.get("/monitor/deadline/127.0.0.8/CA").getNode().getValue()) > System.currentTimeMillis()));
        try {
            // The daemon must still be running after its deadline has been written.
            assertTrue(third.isAlive());
        } finally {
            third.destroyForcibly().waitFor();
        }
    }
}
