/*
 * Runs the command-line tool in a fresh JVM for each command and checks its exit code, its output
 * and the files it writes. The setup lays out the monitor root with an env file, a copied script
 * and an aam.properties file. The two tests run in their declared order and share that root on
 * disk. The first test creates the keys, certificates and stores, starts the raft node with the
 * passwords the tool wrote, and uses it for the store and deadline commands. The second test
 * reuses the cipher files and properties left by the first.
 */
package com.huawei.aamonitor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.aamonitor.util.encryption.ArbEncryption;
import com.huawei.raft.RaftTestEnv;
import com.huawei.raft.client.outer.RaftRequestClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The command-line tool (CmdExecutor, one line on stdin) in its own process: cipher keys and stored
 * passwords, certificates through openssl/expect/keytool, isetcd against a raft server, the deadline checks,
 * sync_dr_ha through the stand-in script and update_cipher_from_kmc1 through 008's CipherManager.
 * update_cipher_keys needs every cipher file, so the password commands run after the certificates exist.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CmdExecutorTest {
    private static final Path MONITOR_ROOT = RaftTestEnv.MONITOR_ROOT;

    private static final Path ETCD_ROOT = RaftTestEnv.ETCD_ROOT;

    /**
     * The tool reads and rewrites this file, and the tests both read the encrypted passwords from
     * it and edit entries in place (aam.local.ip, aam.local.pwdofks).
     */
    private static final Path AAM_PROPERTIES = MONITOR_ROOT.resolve("conf/aam.properties");

    /**
     * Shared by both tests: it is built once in layOut and closed in stop, so the raft node
     * started in the first test keeps running through the second.
     */
    private static RaftTestEnv env;

    @BeforeAll
    static void layOut() throws Exception {
        env = new RaftTestEnv();
        // the tool makes the stores itself and refuses to overwrite existing ones
        Files.delete(RaftTestEnv.KEY_STORE);
        Files.delete(RaftTestEnv.TRUST_STORE);
        // Files.copy without a replace option throws if the target already exists, so this setup
        // expects a freshly laid-out root.
        Files.copy(Paths.get("002_huawei/conf/openssl.conf"), ETCD_ROOT.resolve("conf/openssl.conf"));
        // createDirectories does not fail on existing directories, so these three steps are
        // repeatable.
        Files.createDirectories(MONITOR_ROOT.resolve("env"));
        Files.createDirectories(MONITOR_ROOT.resolve("tmp"));
        Files.createDirectories(MONITOR_ROOT.resolve("script"));
        // Points ARBITRATION_JAVA_HOME at the JVM running the tests.
        Files.write(MONITOR_ROOT.resolve("env/env.properties"),
            ("ARBITRATION_JAVA_HOME=" + System.getProperty("java.home") + "\n").getBytes(StandardCharsets.UTF_8));
        Files.copy(Paths.get("stubs/script/modify_dr_ha.sh"), MONITOR_ROOT.resolve("script/modify_dr_ha.sh"));
        Files.write(AAM_PROPERTIES, (env.aamProperties("master", "127.0.0.9", "127.0.0.1")
            + "aam.local.port=8099\naam.mastersite=primary\n"
            + "aam.local.clientCertPath=" + MONITOR_ROOT.resolve("keystore/clientCert.keystore") + "\n"
            + "aam.local.trustCertPath=" + MONITOR_ROOT.resolve("keystore/trustCert.keystore") + "\n"
            + "aam.local.pwdofks=\naam.local.pwdofts=\n").getBytes(StandardCharsets.UTF_8));
    }

    @AfterAll
    static void stop() throws Exception {
        env.close();
    }

    /**
     * Runs the tool with one line on stdin, with the test roots.
     *
     * @param line the line
     * @return exit code and output
     */
    static String[] cli(String line) throws IOException, InterruptedException {
        // Each call starts a new JVM with base.dir set to the monitor root, so every command reads
        // that root's conf and cipher files from disk.
        Process process = RaftTestEnv.java("-Dbase.dir=" + MONITOR_ROOT, CmdExecutor.class.getName()).start();
        process.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
        // Closing stdin gives the tool end of input after the one line, so it cannot block waiting
        // for more.
        process.getOutputStream().close();
        String out;
        // All stdout is drained before waitFor, so a child with a lot of output cannot stall on a
        // full pipe.
        try (InputStream in = process.getInputStream()) {
            out = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The exit code is returned as a string at index 0, for example "0" or "1", and the output
        // at index 1.
        return new String[] {String.valueOf(process.waitFor()), out};
    }

    private static String ok(String line) throws IOException, InterruptedException {
        String[] result = cli(line);
        // On failure the message carries the command line and its output.
        assertEquals("0", result[0], line + ": " + result[1]);
        return result[1];
    }

    /**
     * A store command: the tool connects once, and on a busy machine its first TLS handshake may outlast the
     * client's wait, so it is run again then.
     */
    private static String store(String line) throws Throwable {
        // A one-element array lets the lambda hand its result out. await reruns the whole command,
        // up to its bound of 60, until ok stops failing.
        String[] out = new String[1];
        RaftTestEnv.await(60, () -> out[0] = ok(line));
        return out[0];
    }

    /**
     * The file is read afresh on every call so that rewrites by the tool are seen. A missing key
     * yields null.
     */
    private static String property(String key) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(AAM_PROPERTIES)) {
            properties.load(in);
        }
        return properties.getProperty(key);
    }

    /**
     * Decrypts in this JVM with ArbEncryption, so the result depends on the cipher keys currently
     * on disk.
     */
    private static String plain(String cipher) {
        return new String(ArbEncryption.getInstance().decrypt(cipher.toCharArray()));
    }

    /**
     * Returns the first non-loopback IPv4 address found in interface enumeration order, and throws
     * if there is none.
     */
    private static String ownAddress() throws IOException {
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                    return address.getHostAddress();
                }
            }
        }
        throw new IOException("no non-loopback IPv4 address");
    }

    @Test
    @Order(1)
    void certificatesStoreAndDeadlines() throws Throwable {
        // The key file is saved first so that the test can assert generate_cipher_keys replaced
        // its contents.
        byte[] oldKey = Files.readAllBytes(MONITOR_ROOT.resolve("conf/cipher/data_word"));
        ok("-main generate_cipher_keys");
        assertNotEquals(new String(oldKey), new String(Files.readAllBytes(MONITOR_ROOT.resolve("conf/cipher/data_word"))));

        assertTrue(ok("-main iscertmgmt -mode create -type initca -pass Ca_pwd#123 -encrypt RSA")
            .contains("generate cert success"));
        // the server certificate is for one of this machine's own (non-loopback) addresses
        assertTrue(ok("-main iscertmgmt -mode create -type etcd -ip " + ownAddress() + " -pass Srv_pwd#123")
            .contains("generate cert success"));
        // Creating the monitor certificate is what produces clientCert.keystore. aam.local.pwdofks
        // then decrypts to the password given for the server certificate.
        assertTrue(ok("-main iscertmgmt -mode create -type monitor").contains("generate cert success"));
        assertTrue(Files.exists(MONITOR_ROOT.resolve("keystore/clientCert.keystore")));
        assertEquals("Srv_pwd#123", plain(property("aam.local.pwdofks")));

        // the raft server and this JVM's client use the stores and passwords the tool made
        env.usePhases(property("aam.local.etcdKeystorePhase"), property("aam.local.etcdTruststorePhase"));
        env.startNode("127.0.0.1", "127.0.0.1");
        RaftRequestClient client = new RaftRequestClient();
        // The node counts as serving once version() returns "1.1", and the calls are retried until
        // then.
        RaftTestEnv.await(60, () -> assertEquals("1.1", client.version()));

        // Each isetcd call goes through store, because the tool's first TLS handshake may time
        // out.
        store("-main isetcd --set /a/b v1");
        assertTrue(store("-main isetcd --get /a/b").contains("v1"));
        assertTrue(store("-main isetcd --list /a").contains("key=/a/b"));
        assertTrue(store("-main isetcd --members").contains("127.0.0.1:" + env.port));
        assertTrue(store("-main isetcd --version").contains("1.1"));
        assertTrue(store("-main isetcd --allNodes").contains("value='v1'"));
        assertTrue(store("-main isetcd --allTtls").contains("total ttls"));
        assertTrue(store("-main isetcd --expiration").contains("total expired nodes"));

        // a check recorded long ago is due again
        client.set("/monitor/deadline/127.0.0.9/expire_time", "0");
        // The whole check is retried until check_deadline has written a CA deadline later than
        // now.
        RaftTestEnv.await(60, () -> {
            ok("-main check_deadline");
            assertTrue(Long.parseLong(client.get("/monitor/deadline/127.0.0.9/CA").getNode().getValue())
                > System.currentTimeMillis());
        });
        // check_deadline rewrote expire_time from the seeded 0 to a positive value.
        assertTrue(Long.parseLong(client.get("/monitor/deadline/127.0.0.9/expire_time").getNode().getValue()) > 0);
        assertTrue(ok("-main query_cert_deadline").contains("CA certificate deadLine is"));

        Path newCa = MONITOR_ROOT.resolve("tmp/newca");
        Files.createDirectories(newCa);
        // Makes a self-signed 2048-bit RSA CA valid for 3650 days, with its key protected by
        // NewCa#123. Stderr is merged into stdout, and stdout is drained before waitFor.
        Process openssl = new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-days", "3650",
            "-subj", "/CN=newca", "-keyout", newCa.resolve("ca_key.pem").toString(), "-out",
            newCa.resolve("ca.cer").toString(), "-passout", "pass:NewCa#123").redirectErrorStream(true).start();
        openssl.getInputStream().readAllBytes();
        assertEquals(0, openssl.waitFor());
        // The old server certificate is kept so the test can show that replacing the CA re-issues
        // it.
        String oldServerCer = Files.readString(ETCD_ROOT.resolve("ssl/server.cer"));
        // the replacement re-issues the server certificate for aam.local.ip, which must be this machine's
        Files.write(AAM_PROPERTIES, Files.readString(AAM_PROPERTIES).replaceAll("aam.local.ip=.*",
            "aam.local.ip=" + ownAddress()).getBytes(StandardCharsets.UTF_8));
        ok("-main iscertmgmt -mode replace -type ca -capath " + newCa + " -capwd NewCa#123 -pwd Srv_pwd#456");
        // The new CA file must land byte for byte under the etcd ca directory, and the server
        // certificate must differ from the saved one.
        assertEquals(Files.readString(newCa.resolve("ca.cer")), Files.readString(ETCD_ROOT.resolve("ca/ca.cer")));
        assertNotEquals(oldServerCer, Files.readString(ETCD_ROOT.resolve("ssl/server.cer")));
        client.close();
    }

    @Test
    @Order(2)
    void storedPasswords() throws Throwable {
        // update_cipher stores the given password encrypted under the named target, here
        // aam.local.pwdofts.
        ok("-main update_cipher -target AAM_PWD_OF_TS -pwd Trust#789");
        String before = property("aam.local.pwdofts");
        assertEquals("Trust#789", plain(before));
        // An unknown target makes the tool exit with 1.
        assertEquals("1", cli("-main update_cipher -target NO_SUCH -pwd x")[0]);

        // Re-encrypting under new keys changes the stored ciphertext but leaves the plaintext
        // Trust#789 unchanged.
        ok("-main update_cipher_keys");
        assertNotEquals(before, property("aam.local.pwdofts"));
        assertEquals("Trust#789", plain(property("aam.local.pwdofts")));

        // The first line of the record holds the omp address, the login, the literal
        // etcd_pwd_of_ks and the decrypted keystore password.
        ok("-main sync_dr_ha -omp 127.0.0.5 -login ossuser -pwd Login#1 -ossadmPwd Adm#1");
        assertEquals("127.0.0.5 ossuser etcd_pwd_of_ks " + plain(property("aam.local.etcdKeystorePhase")),
            Files.readAllLines(MONITOR_ROOT.resolve("script/modify_dr_ha.record")).get(0));

        // an old CloudSOP (KMC 1.0) ciphertext, made by 008's CipherManager with the key files under CIPHER_ROOT
        Path kmc = MONITOR_ROOT.resolve("tmp/kmc1");
        // Runs the example class with keyreplace.dir set, which writes db.properties under the kmc
        // directory.
        Process example = RaftTestEnv.java("-Dkeyreplace.dir=" + kmc, "examples.KeyReplaceExample").start();
        example.getInputStream().readAllBytes();
        assertEquals(0, example.waitFor());
        // The second line of db.properties has the form db.password=<ciphertext>, and the prefix
        // is cut off.
        String kmc1 = Files.readAllLines(kmc.resolve("db.properties")).get(1).substring("db.password=".length());
        assertTrue(kmc1.startsWith("0000"));
        // Puts that ciphertext into aam.local.pwdofks so that update_cipher_from_kmc1 has
        // something to convert into ArbEncryption ciphertext, which must decrypt to s3cret.
        String conf = Files.readString(AAM_PROPERTIES).replaceAll("aam.local.pwdofks=.*", "aam.local.pwdofks=" + kmc1);
        Files.write(AAM_PROPERTIES, conf.getBytes(StandardCharsets.UTF_8));
        ok("-main update_cipher_from_kmc1 -target AAM_PWD_OF_KS");
        assertEquals("s3cret", plain(property("aam.local.pwdofks")));
    }
}
