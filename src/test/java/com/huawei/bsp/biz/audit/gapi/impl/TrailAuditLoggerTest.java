/*
 * Points the audit client at a port where nothing listens and submits one security log through the
 * trail path. It then checks that the trail file holds that log exactly once, as a JSON line with
 * its fields mapped.
 */
package com.huawei.bsp.biz.audit.gapi.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.huawei.bsp.biz.audit.ann.AuditResult;
import com.huawei.bsp.biz.audit.ann.LogSeverity;
import com.huawei.bsp.biz.audit.gapi.AuditLoggerSupport;
import com.huawei.bsp.biz.audit.model.SecurityLog;
import com.huawei.bsp.biz.util.JsonUtil;
import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.platformstub.PlatformStubServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * TrailAuditLoggerImpl records a log it cannot send in the local trail audit log (trail.AuditLog).
 */
class TrailAuditLoggerTest {
    @Test
    void unsentLogIsRecordedOnceInTheTrail() throws Exception {
        File trail = new File(DefaultEnvUtil.getAppLogDir(), "trail/" + DefaultEnvUtil.getAppName() + "_audit.log");
        // Removes any trail from an earlier run, so the single-line check counts only this log.
        Files.deleteIfExists(trail.toPath());
        // Binding port 0 and closing the socket at once leaves a free port with no listener, so
        // every send to it fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty(PlatformStubServer.CLIENT_SETTING, "http://127.0.0.1:" + socket.getLocalPort());
        }
        SecurityLog log = new SecurityLog();
        log.setOperation("op.login");
        log.setUserId("admin");
        log.setTerminal("10.0.0.1");
        log.setLevel(LogSeverity.RISK);
        log.setResult(AuditResult.SUCCESSFUL);
        AuditLoggerSupport.addTrailAuditLog(log);

        // Waits up to about 10 seconds for the file to appear. The extra 300 ms lets a second
        // write show up before the lines are counted.
        for (int i = 0; i < 100 && !trail.exists(); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(300);
        List<String> lines = Files.readAllLines(trail.toPath());
        assertEquals(1, lines.size(), lines.toString());
        JsonNode item = JsonUtil.getMapper().readTree(lines.get(0));
        assertEquals("op.login", item.path("operation").asText());
        assertEquals("admin", item.path("userId").asText());
        assertEquals("10.0.0.1", item.path("terminal").asText());
        // The kind and result are written in the trail's own terms: SECURITY, and SUCCESS rather
        // than SUCCESSFUL.
        assertEquals("SECURITY", item.path("eventType").asText());
        assertEquals("SUCCESS", item.path("result").asText());
        assertEquals("RISK", item.path("level").asText());
    }
}
