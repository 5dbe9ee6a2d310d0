/*
 * Checks both audit paths. A request-bound item is written to the local trail file together with
 * the client address from the x-real-client-addr header. Risk-level failure items are posted to
 * the stub platform's seculogs and systemlogs endpoints. The trail file is deleted first, so the
 * read sees only this test's record.
 */
package com.huawei.cloudsop.common.tokenhelper.util.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.bsp.biz.trail.AuditItem;
import com.huawei.bsp.biz.trail.AuditItemEx;
import com.huawei.bsp.biz.trail.AuditLog;
import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.cloudsop.common.tokenhelper.Servlets;
import com.huawei.cloudsop.common.tokenhelper.TestPlatform;
import com.huawei.platformstub.AuditEndpoint;
import com.huawei.platformstub.PlatformStubServer;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

/**
 * LogUtil records audit logs in the local trail and sends OM security and system logs to the audit service.
 */
class LogUtilTest {
    @Test
    void localAndRemoteAudit() throws Exception {
        AuditLog.init("tokenhelper-test");
        Path trail = Paths.get(DefaultEnvUtil.getAppLogDir(), "trail", "tokenhelper-test_audit.log");
        Files.deleteIfExists(trail);
        AuditItem item = new AuditItem();
        item.operation = "delete item";
        item.result = AuditItem.AuditResult.SUCCESS;
        LogUtil.auditLog(Servlets.request("DELETE", "/rest/x", Map.of("x-real-client-addr", "192.0.2.10")), item);
        String recorded = Files.readString(trail);
        assertTrue(recorded.contains("delete item") && recorded.contains("192.0.2.10"), recorded);

        // Try-with-resources closes the stub server, so the remote calls run only while it
        // listens.
        try (PlatformStubServer platform = TestPlatform.start(new AuditEndpoint())) {
            AuditItem failed = new AuditItem();
            failed.operation = "login";
            failed.level = AuditItem.LogSeverity.RISK;
            failed.result = AuditItem.AuditResult.FAILURE;
            // The same failed item is sent once as a security log with project and organisation,
            // and once as a system log; each endpoint must receive exactly one entry.
            LogUtil.securityAuditOMLog(new AuditItemEx(failed), "p1", "org-1", "Org One");
            LogUtil.auditSystemLog(new AuditItemEx(failed));
            AuditEndpoint audit = platform.endpoint(AuditEndpoint.class);
            assertEquals(1, audit.logs("seculogs").size());
            assertEquals(1, audit.logs("systemlogs").size());
            assertTrue(audit.logs("seculogs").get(0).toString().contains("login"), audit.logs("seculogs").toString());
        }
    }
}
