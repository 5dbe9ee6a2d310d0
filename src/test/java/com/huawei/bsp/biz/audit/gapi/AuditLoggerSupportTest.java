/*
 * Drives AuditLoggerSupport and AuditLogBatchOpr directly against a stub platform server, which
 * keeps each log kind in its own list: logs, seculogs or systemlogs. Sends are asynchronous, so
 * every test submits its logs, then waits through waitFor before asserting. All tests share the
 * stub, its UAM user and the cached endpoint, and the lists only grow, so every check filters by
 * operation name. The batch cases check two things: long details are split into numbered parts,
 * and no item or map entry is dropped, including the last one.
 */
package com.huawei.bsp.biz.audit.gapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.huawei.bsp.biz.audit.ann.AuditResult;
import com.huawei.bsp.biz.audit.ann.LogSeverity;
import com.huawei.bsp.biz.audit.model.OperationLog;
import com.huawei.bsp.biz.audit.model.SecurityLog;
import com.huawei.bsp.biz.audit.model.SystemLog;
import com.huawei.bsp.biz.audit.model.enterprise.EnterpriseOperationLog;
import com.huawei.platformstub.AuditEndpoint;
import com.huawei.bsp.biz.rest.RestfulBackendProxy;
import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.bsp.roa.util.restclient.RestfulFactory;
import com.huawei.platformstub.PlatformStubServer;
import com.huawei.platformstub.UamEndpoint;
import com.huawei.cloudsop.sys.util.i18n.ResourceMgr;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Programmatic audit through AuditLoggerSupport, delivered asynchronously to the audit stand-in.
 */
class AuditLoggerSupportTest {
    private static PlatformStubServer stub;

    private static AuditEndpoint audit;

    @BeforeAll
    static void start() throws Exception {
        stub = new PlatformStubServer("127.0.0.1", 0).defaultEndpoints().start();
        System.setProperty(PlatformStubServer.CLIENT_SETTING, stub.url());
        // the backend calls go to the stand-in over plain HTTP, not to the https ER of globalBackendLBFloatIPAddr
        RestfulBackendProxy.setRest(RestfulFactory.getRestInstance());
        // Registers admin in region-1, which the first test expects as the project of admin's
        // operation log.
        stub.endpoint(UamEndpoint.class).addUser("admin", "region-1");
        audit = stub.endpoint(AuditEndpoint.class);
    }

    @AfterAll
    static void stop() {
        stub.close();
    }

    @Test
    void eachKindOfLogReachesItsServiceAndLongDetailsAreSplit() throws Exception {
        AuditLoggerSupport.addAuditLog(new OperationLog("op.create", LogSeverity.MINOR, "admin", "src", "127.0.0.1",
            "obj", AuditResult.SUCCESSFUL));
        SecurityLog login = new SecurityLog();
        login.setOperation("op.login");
        login.setUserId("admin");
        AuditLoggerSupport.addAuditLog(login);
        SystemLog restart = new SystemLog();
        restart.setOperation("op.restart");
        AuditLoggerSupport.addAuditLog(restart);
        EnterpriseOperationLog enterprise = new EnterpriseOperationLog();
        enterprise.setOperation("op.enterprise");
        AuditLoggerSupport.addEnterpriseAuditLog(enterprise);
        OperationLog batch = new OperationLog("op.batch", LogSeverity.MINOR, "admin", "src", "127.0.0.1", "obj",
            AuditResult.SUCCESSFUL);
        // Thirty items of 65 characters make 1950 characters before separators, more than the 1024
        // bound checked below. The detail is therefore expected in exactly two parts.
        AuditLogBatchOpr.addAuditLog(batch, Collections.nCopies(30, "item-" + "x".repeat(60)));

        // The wait covers one log of each kind plus both batch parts, so every send has landed
        // before any field is read.
        waitFor(() -> operations("logs").contains("op.enterprise") && operations("seculogs").contains("op.login")
            && operations("systemlogs").contains("op.restart") && details("op.batch").size() == 2);
        JsonNode created = audit.logs("logs").stream()
            .filter(log -> "op.create".equals(log.path("operation").asText())).findFirst().orElseThrow();
        // The log itself sets no project, so region-1 is expected to come from the region
        // registered for admin at start.
        assertEquals("region-1", created.path("project").asText());
        assertEquals("admin", created.path("userId").asText());
        JsonNode enterpriseLog = audit.logs("logs").stream()
            .filter(log -> "op.enterprise".equals(log.path("operation").asText())).findFirst().orElseThrow();
        assertEquals("enterprise", enterpriseLog.path("logRecordSource").asText());
        // The enterprise log sets only an operation, yet it is expected with project global and
        // logRecordSource enterprise.
        assertEquals("global", enterpriseLog.path("project").asText());
        List<String> parts = details("op.batch");
        Collections.sort(parts);
        // Delivery order is not fixed, so the parts are sorted before checking their prefixes,
        // 2-1: and 2-2:.
        assertTrue(parts.get(0).startsWith("2-1:") && parts.get(1).startsWith("2-2:"), parts.toString());
        // Each part must stay within 1024 characters plus a 10-character allowance.
        assertTrue(parts.stream().allMatch(detail -> detail.length() <= 1024 + 10), parts.toString());
        // Splitting on item- with limit -1 gives one more piece than there are occurrences. A
        // length of 31 minus 1 is 30, so every item survived the split.
        assertEquals(30, String.join("", parts).split("item-", -1).length - 1);
    }

    @Test
    void operationLogsGoInBatches() throws Exception {
        // Submits 200 logs with a null user in a tight loop, so the sender has a backlog it can
        // group.
        for (int i = 0; i < 200; i++) {
            AuditLoggerSupport.addAuditLog(new OperationLog("op.bulk", LogSeverity.MINOR, null, "src", "127.0.0.1",
                "obj-" + i, AuditResult.SUCCESSFUL));
        }
        waitFor(() -> Collections.frequency(operations("logs"), "op.bulk") == 200);
        // At least one bulk request carried more than one log, and the next check confirms that
        // fewer requests than logs were made.
        assertTrue(audit.bulkSizes().stream().anyMatch(size -> size > 1), audit.bulkSizes().toString());
        assertTrue(audit.bulkSizes().size() < 200);
    }

    @Test
    void shortSecondLanguageDetailIsKeptWhole() throws Exception {
        OperationLog log = new OperationLog("op.twolang", LogSeverity.MINOR, "admin", "src", "127.0.0.1", "obj",
            AuditResult.SUCCESSFUL);
        // The preemptive 20-second timeout fails the test if the two-list call never returns,
        // instead of letting it hang the run.
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> AuditLogBatchOpr.addAuditLog(log,
            Collections.nCopies(30, "item-" + "x".repeat(60)), List.of("deleted")));
        // The short second list stays whole, so a log's detailSecond ends with deleted. The long
        // first list still splits into two details.
        waitFor(() -> audit.logs("logs").stream().filter(l -> "op.twolang".equals(l.path("operation").asText()))
            .anyMatch(l -> l.path("detailSecond").asText().endsWith("deleted")));
        assertEquals(2, details("op.twolang").size());
    }

    @Test
    void lastResourceOfAMapIsNotLost() throws Exception {
        // Writes i18n files for a throwaway app so that the map keys res.host and res.vm have
        // labels in both languages.
        Path app = Paths.get(DefaultEnvUtil.getOssPubRoot(), "batchapp");
        Path i18n = app.resolve("pub/i18n");
        try {
            for (String lang : new String[] {"en_US", "zh_CN"}) {
                Files.createDirectories(i18n.resolve(lang));
                Files.write(i18n.resolve(lang).resolve("audit.properties"),
                    "res.host=Hosts: {0}\nres.vm=VMs: {0}\n".getBytes(StandardCharsets.ISO_8859_1));
                // Loads each language right after writing it, so the keys resolve when the batch
                // builds its text.
                ResourceMgr.loadOthersResFile("batchapp", lang);
            }
            LinkedHashMap<String, List<String>> resources = new LinkedHashMap<>();
            resources.put("res.host", List.of("host-1", "host-2"));
            List<String> vms = new ArrayList<>();
            // Forty VM names of 45 or 46 characters push the second map entry past one part. vm-39
            // is its last item, so finding it proves the final entry was sent.
            for (int i = 0; i < 40; i++) {
                vms.add("vm-" + i + "-" + "x".repeat(40));
            }
            resources.put("res.vm", vms);
            AuditLogBatchOpr.addAuditLog("Deleted resources", "Deleted resources", resources,
                new OperationLog("op.map", LogSeverity.MINOR, "admin", "src", "127.0.0.1", "obj",
                    AuditResult.SUCCESSFUL));
            waitFor(() -> String.join("", details("op.map")).contains("vm-39-"));
            assertEquals(2, details("op.map").size());
        } finally {
            // the pub root is shared: leave no app behind for the tests that list the apps
            FileUtils.deleteDirectory(app.toFile());
        }
    }

    private static List<String> operations(String kind) {
        return audit.logs(kind).stream().map(log -> log.path("operation").asText()).collect(Collectors.toList());
    }

    /**
     * Copies the result into a mutable ArrayList so that callers can sort it.
     */
    private static List<String> details(String operation) {
        return new ArrayList<>(audit.logs("logs").stream().filter(log -> operation.equals(log.path("operation").asText()))
            .map(log -> log.path("detail").asText()).collect(Collectors.toList()));
    }

    /**
     * Polls up to 150 times at 100 ms, about 15 seconds, and stops early once the condition holds.
     * It then asserts the condition once more, so a timeout fails with the message timed out.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), "timed out");
    }
}
