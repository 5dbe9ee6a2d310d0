package com.huawei.raft;

import com.huawei.aamonitor.util.encryption.ArbEncryption;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.function.Executable;

/**
 * 002's test layout under the code's fixed trust roots (MONITOR_ROOT, ETCD_ROOT, CIPHER_ROOT from surefire, the test
 * JVM's base.dir = MONITOR_ROOT): cipher keys made by ArbEncryption, one JKS key pair from keytool, raft server
 * processes started with RaftServerMain on loopback, each node with its own base.dir under ETCD_ROOT.
 */
public final class RaftTestEnv implements AutoCloseable {
    /**
     * If the variable is unset, Paths.get fails and the class cannot initialise.
     */
    public static final Path MONITOR_ROOT = Paths.get(System.getenv("MONITOR_ROOT"));

    public static final Path ETCD_ROOT = Paths.get(System.getenv("ETCD_ROOT"));

    /** 002's CIPHER_ROOT, given to the processes the tests start (the test JVM's own CIPHER_ROOT is 008's). */
    public static final Path CIPHER_ROOT = Paths.get("/opt/arbitration-common"
        + MONITOR_ROOT.toString().substring("/opt/arbitration-monitor".length()), "cipher");

    /**
     * keytool gets this plaintext password; aam.properties gets only its ciphertext.
     */
    public static final String STORE_PWD = "Store_pwd#1";

    public static final Path KEY_STORE = MONITOR_ROOT.resolve("keystore/clientKeyStore.keystore");

    public static final Path TRUST_STORE = MONITOR_ROOT.resolve("keystore/clientTrustStore.keystore");

    public final int port;

    /**
     * Insertion order is kept, so close stops nodes in the order they were started.
     */
    private final Map<String, Process> nodes = new LinkedHashMap<>();

    private String keyPhase;

    private String trustPhase;

    public RaftTestEnv() throws Exception {
        // Every new env wipes all three roots, including node dirs and persisted keys from earlier
        // runs.
        for (Path root : new Path[] {MONITOR_ROOT, ETCD_ROOT, CIPHER_ROOT}) {
            deleteTree(root);
            Files.createDirectories(root);
        }
        Files.createDirectories(MONITOR_ROOT.resolve("keystore"));
        Files.createDirectories(ETCD_ROOT.resolve("conf"));
        // createFile fails on an existing file; the wipe above rules that out.
        Files.createFile(ETCD_ROOT.resolve("conf/etcdparams.properties"));
        // The keys must exist before encrypt is called, and a non-zero return means failure.
        if (ArbEncryption.getInstance().generateCipherKeys() != 0) {
            throw new IllegalStateException("generate_cipher_keys failed");
        }
        keyPhase = ArbEncryption.getInstance().encrypt(STORE_PWD.toCharArray());
        // Both stores use the same password, so one ciphertext serves both.
        trustPhase = keyPhase;
        // One self-signed pair is exported and imported as the only trusted certificate, so every
        // node trusts every other.
        keytool("-genkeypair", "-alias", "aam", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=aam",
            "-validity", "3650", "-keystore", KEY_STORE.toString(), "-storetype", "JKS", "-storepass", STORE_PWD,
            "-keypass", STORE_PWD);
        Path cer = MONITOR_ROOT.resolve("keystore/aam.cer");
        keytool("-exportcert", "-alias", "aam", "-keystore", KEY_STORE.toString(), "-storepass", STORE_PWD, "-file",
            cer.toString());
        keytool("-importcert", "-noprompt", "-alias", "aam", "-file", cer.toString(), "-keystore",
            TRUST_STORE.toString(), "-storetype", "JKS", "-storepass", STORE_PWD);
        // The port is chosen last. aamProperties uses it for every member.
        port = freePortPair();
    }

    /**
     * Runs the JDK's keytool.
     *
     * @param args keytool arguments
     * @throws Exception if it fails
     */
    public static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
        cmd.addAll(List.of(args));
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // All output is read before waitFor, so a full pipe cannot stall keytool. stderr is merged
        // into it.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + out);
        }
    }

    /**
     * aam.properties for a node or a client of the given members (all on this env's port).
     *
     * @param role aam.local.role
     * @param localIp aam.local.ip
     * @param members member IPs
     * @return file content
     */
    public String aamProperties(String role, String localIp, String... members) {
        String servers = Stream.of(members).map(ip -> ip + ":" + port).collect(Collectors.joining(","));
        // The local, public and remote server lists are all the same member list.
        return "aam.local.role=" + role + "\naam.local.ip=" + localIp + "\naam.local.dcserial=primary\n"
            + "aam.local.etcdservers=" + servers + "\naam.public.etcdservers=" + servers + "\n"
            + "aam.remote.1.dcserial=secondary\naam.remote.1.etcdservers=" + servers + "\n"
            + "aam.local.etcdKeystoreFile=" + KEY_STORE + "\naam.local.etcdKeystorePhase=" + keyPhase + "\n"
            + "aam.local.etcdTruststoreFile=" + TRUST_STORE + "\naam.local.etcdTruststorePhase=" + trustPhase + "\n";
    }

    /**
     * Store passwords (ciphertexts) for the nodes started from now on, e.g. those the certificate tool wrote.
     *
     * @param key keystore password ciphertext
     * @param trust truststore password ciphertext
     */
    public void usePhases(String key, String trust) {
        // This affects only later aamProperties calls; nodes already started keep the files they
        // were given.
        keyPhase = key;
        trustPhase = trust;
    }

    /**
     * Writes the test JVM's own aam.properties (${base.dir}/conf) as a client.
     *
     * @param localIp client IP (the client skips the member with this IP)
     * @param members member IPs
     * @throws IOException if writing fails
     */
    public void writeClientConf(String localIp, String... members) throws IOException {
        writeConf(MONITOR_ROOT, aamProperties("third", localIp, members));
    }

    private static void writeConf(Path baseDir, String content) throws IOException {
        Files.createDirectories(baseDir.resolve("conf"));
        Files.write(baseDir.resolve("conf/aam.properties"), content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Node base.dir under ETCD_ROOT.
     *
     * @param ip node IP
     * @return base dir
     */
    public static Path nodeDir(String ip) {
        return ETCD_ROOT.resolve("node-" + ip);
    }

    /**
     * Starts a raft server process for ip, with the same cipher keys as this JVM.
     *
     * @param ip node IP
     * @param members member IPs
     * @throws IOException if the layout or the start fails
     */
    public void startNode(String ip, String... members) throws IOException {
        Path dir = nodeDir(ip);
        writeConf(dir, aamProperties("third", ip, members));
        Path cipher = dir.resolve("conf/cipher");
        Files.createDirectories(cipher);
        // The test JVM's cipher keys are copied so the node can decrypt the phases encrypted here.
        // REPLACE_EXISTING lets a restart refresh them.
        try (Stream<Path> keys = Files.list(MONITOR_ROOT.resolve("conf/cipher"))) {
            for (Path key : keys.collect(Collectors.toList())) {
                Files.copy(key, cipher.resolve(key.getFileName()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // An existing file is kept, so a restarted node keeps its persisted keys.
        if (!Files.exists(dir.resolve("conf/persistkv.conf"))) {
            Files.createFile(dir.resolve("conf/persistkv.conf"));
        }
        // base.dir points the node at its own conf. Output, with stderr merged, goes to
        // server.log.
        nodes.put(ip, java("-Dbase.dir=" + dir, RaftServerMain.class.getName())
            .redirectOutput(dir.resolve("server.log").toFile()).start());
    }

    /**
     * A java command on the test classpath, with the env's roots.
     *
     * @param args JVM arguments and main class
     * @return process builder
     */
    public static ProcessBuilder java(String... args) {
        List<String> cmd = new ArrayList<>();
        cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(cmd).redirectErrorStream(true);
        // Child processes get this CIPHER_ROOT rather than the test JVM's own.
        builder.environment().put("CIPHER_ROOT", CIPHER_ROOT.toString());
        return builder;
    }

    /**
     * Stops a node's process.
     *
     * @param ip node IP
     * @throws InterruptedException if interrupted
     */
    public void stopNode(String ip) throws InterruptedException {
        Process process = nodes.remove(ip);
        if (process != null) {
            // There is no graceful shutdown; waitFor makes sure the process is gone before
            // returning.
            process.destroyForcibly().waitFor();
        }
    }

    @Override
    public void close() throws Exception {
        // The keys are copied because stopNode removes entries while the loop runs.
        for (String ip : new ArrayList<>(nodes.keySet())) {
            stopNode(ip);
        }
    }

    /**
     * Retries call until it ends without exception, up to the timeout.
     *
     * @param seconds timeout
     * @param call the call
     * @throws Throwable the last failure
     */
    public static void await(int seconds, Executable call) throws Throwable {
        // Multiplying by 1000L keeps the product in long arithmetic, so large second counts cannot
        // overflow int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            try {
                call.execute();
                return;
            } catch (Exception | AssertionError e) {
                // The deadline is checked only after a failed call, so the call runs at least once
                // even with 0 seconds.
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    private static int freePortPair() throws IOException {
        for (int i = 0; i < 50; i++) {
            int port;
            // Port 0 asks the OS for a free port. The socket closes before the check so it does
            // not hold that port.
            try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
                port = socket.getLocalPort();
            }
            // port + 1 must also be free on all three addresses. port < 65535 keeps port + 1 in
            // range.
            if (port < 65535 && free(port) && free(port + 1)) {
                return port;
            }
        }
        throw new IOException("no free port pair");
    }

    private static boolean free(int port) {
        for (String ip : new String[] {"127.0.0.1", "127.0.0.2", "127.0.0.3"}) {
            try (ServerSocket socket = new ServerSocket()) {
                socket.bind(new InetSocketAddress(ip, port));
            } catch (IOException e) {
                return false;
            }
        }
        return true;
    }

    private static void deleteTree(Path root) throws IOException {
        if (Files.exists(root)) {
            try (Stream<Path> paths = Files.walk(root)) {
                // Reverse order deletes children before their parents. Failed deletes are ignored.
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }
}
