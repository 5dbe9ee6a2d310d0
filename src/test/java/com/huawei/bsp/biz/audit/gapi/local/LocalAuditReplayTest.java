/*
 * Sends an operation log while the audit address points at a closed port, so the log is written to
 * the local store on disk. The test then writes a copy with a changed detail. Finally it starts a
 * stub server on that same port and waits until the store is empty. Only the original detail may
 * reach the service, which shows the altered copy was refused. The outer test installs the env
 * file and cipher flag needed for signing, and restores both whatever the outcome.
 */
package com.huawei.bsp.biz.audit.gapi.local;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.bsp.biz.audit.ann.AuditResult;
import com.huawei.bsp.biz.audit.ann.LogSeverity;
import com.huawei.bsp.biz.audit.gapi.AuditLoggerSupport;
import com.huawei.bsp.biz.audit.model.OperationLog;
import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.platformstub.AuditEndpoint;
import com.huawei.bsp.biz.rest.RestfulBackendProxy;
import com.huawei.bsp.roa.util.restclient.RestfulFactory;
import com.huawei.platformstub.PlatformStubServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/**
 * With the audit service away a log lands HMAC-signed in the local store and is replayed (by the write-back
 * task, once the local recorder has been idle a minute) when the service is back; a tampered copy is refused.
 */
class LocalAuditReplayTest {
    /**
     * This is the directory of stored logs. Files whose names end in index are left out by
     * dataFiles.
     */
    private static final File STORE = new File(DefaultEnvUtil.getAppShareDir(),
        "localAuditLog/operationLog/cbbLocalLog");

    @Test
    void storedWhileAwayReplayedWhenBackTamperedRefused() throws Exception {
        // Starts from an empty store, so exactly one data file is expected.
        FileUtils.deleteDirectory(STORE);
        // the local (CLOUDSOP) cipher mode of 008, in which CipherManager signs with a salted PBKDF2 hash
        File envs = new File(DefaultEnvUtil.getAppRoot(), "envs/env.properties");
        File flag = new File(System.getenv("CIPHER_ROOT"), "cloudsop_cipher_mode.flag");
        // Records the prior env file bytes and flag state, so that the finally block can put them
        // back.
        byte[] oldEnvs = envs.exists() ? Files.readAllBytes(envs.toPath()) : null;
        boolean oldFlag = flag.exists();
        FileUtils.copyFile(new File("008_bsp/conf/envs/env.properties"), envs);
        FileUtils.touch(flag);
        try {
            storeAndReplay();
        } finally {
            if (oldEnvs == null) {
                FileUtils.deleteQuietly(envs);
            } else {
                Files.write(envs.toPath(), oldEnvs);
            }
            if (!oldFlag) {
                FileUtils.deleteQuietly(flag);
            }
        }
    }

    private static void storeAndReplay() throws Exception {
        int port;
        // The port is found free, then released and reused later for the stub, so replay targets
        // the same address the send failed on.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty(PlatformStubServer.CLIENT_SETTING, "http://127.0.0.1:" + port);
        // the backend calls go to the stand-in over plain HTTP, not to the https ER of globalBackendLBFloatIPAddr
        RestfulBackendProxy.setRest(RestfulFactory.getRestInstance());
        OperationLog log = new OperationLog("op.away", LogSeverity.MINOR, null, "src", "127.0.0.1", "obj",
            AuditResult.SUCCESSFUL);
        log.setDetail("detail-A");
        AuditLoggerSupport.addAuditLog(log);

        // Waits up to 30 seconds for exactly one data file whose content holds the marker string.
        waitFor(() -> dataFiles().size() == 1 && content(dataFiles().get(0)).contains("#%%#"), 30);
        File stored = dataFiles().get(0);
        String text = content(stored);
        // The stored record keeps the detail readable, so the copy can change it by plain text
        // replacement.
        assertTrue(text.startsWith("@2.0") && text.contains("\"detail\":\"detail-A\""), text);
        // The copy sits beside the original under the same name plus 9, holding detail-B, with the
        // rest of the text unchanged.
        Files.write(new File(STORE, stored.getName() + "9").toPath(),
            text.replace("detail-A", "detail-B").getBytes(StandardCharsets.ISO_8859_1));

        try (PlatformStubServer stub = new PlatformStubServer("127.0.0.1", port).defaultEndpoints().start()) {
            AuditEndpoint audit = stub.endpoint(AuditEndpoint.class);
            // Allows up to 150 seconds for the store to empty, which includes the altered file;
            // even so, only detail-A may arrive.
            waitFor(() -> dataFiles().isEmpty(), 150);
            List<String> details = audit.logs("logs").stream().map(node -> node.path("detail").asText())
                .collect(Collectors.toList());
            assertEquals(List.of("detail-A"), details);
        }
    }

    private static List<File> dataFiles() {
        File[] files = STORE.listFiles((dir, name) -> !name.endsWith("index"));
        return files == null ? List.of() : List.of(files);
    }

    /**
     * Reading as ISO_8859_1 maps each byte to one char. A read failure yields an empty string,
     * which fails the checks and keeps the polling going.
     */
    private static String content(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        } catch (Exception e) {
            return "";
        }
    }

    private static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), "timed out");
    }
}
