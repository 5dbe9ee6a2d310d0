/*
 * Runs an audit demo against a PlatformStubServer that listens on a free loopback port (port 0).
 * The stub's URL is published through a system property, and the backend REST client is replaced
 * by a plain RestfulFactory instance before any log is sent. Four addAuditLog calls follow. main
 * then polls the stub's AuditEndpoint, prints what arrived for each log kind, and exits.
 */
package examples;

import com.huawei.bsp.biz.audit.ann.AuditResult;
import com.huawei.bsp.biz.audit.ann.LogSeverity;
import com.huawei.bsp.biz.audit.gapi.AuditLogBatchOpr;
import com.huawei.bsp.biz.audit.gapi.AuditLoggerSupport;
import com.huawei.bsp.biz.audit.model.OperationLog;
import com.huawei.bsp.biz.audit.model.SecurityLog;
import com.huawei.bsp.biz.audit.model.SystemLog;
import com.huawei.bsp.biz.rest.RestfulBackendProxy;
import com.huawei.bsp.roa.util.restclient.RestfulFactory;
import com.huawei.platformstub.AuditEndpoint;
import com.huawei.platformstub.PlatformStubServer;
import com.huawei.platformstub.UamEndpoint;

import java.util.Collections;

/**
 * 011_audit: sends an operation, a security and a system log and a long split detail through AuditLoggerSupport to
 * the platform audit stand-in (started here on a free loopback port), then prints what the stand-in received.
 */
public class AuditExample {
    public static void main(String[] args) throws Exception {
        try (PlatformStubServer stub = new PlatformStubServer("127.0.0.1", 0).defaultEndpoints().start()) {
            // The URL is known only after start has picked the free port, so it is set here,
            // before any audit call.
            System.setProperty(PlatformStubServer.CLIENT_SETTING, stub.url());
            // backend calls over plain HTTP to the stand-in instead of https://$globalBackendLBFloatIPAddr:26330
            RestfulBackendProxy.setRest(RestfulFactory.getRestInstance());
            // Gives the stub a user admin with "region-demo"; admin is the user the logs below
            // name.
            stub.endpoint(UamEndpoint.class).addUser("admin", "region-demo");

            AuditLoggerSupport.addAuditLog(new OperationLog("create user", LogSeverity.MINOR, "admin", "User",
                "127.0.0.1", "user1", AuditResult.SUCCESSFUL));
            SecurityLog login = new SecurityLog();
            login.setOperation("login");
            login.setUserId("admin");
            login.setLevel(LogSeverity.RISK);
            login.setResult(AuditResult.FAILURE);
            AuditLoggerSupport.addAuditLog(login);
            SystemLog restart = new SystemLog();
            restart.setOperation("restart service");
            restart.setResult(AuditResult.SUCCESSFUL);
            AuditLoggerSupport.addAuditLog(restart);
            // The detail is passed as a list of lines: 40 lines of 54 characters each (14 for the
            // prefix plus 40 x), which makes a long detail.
            AuditLogBatchOpr.addAuditLog(new OperationLog("import users", LogSeverity.MINOR, "admin", "User",
                "127.0.0.1", "users", AuditResult.SUCCESSFUL), Collections.nCopies(40, "imported user " + "x".repeat(40)));

            AuditEndpoint audit = stub.endpoint(AuditEndpoint.class);
            // Polls every 100 ms, at most 100 times (about 10 s), until the three lists together
            // hold 5 logs. The output is printed either way, so a slow delivery shows fewer lines
            // instead of failing.
            for (int i = 0; i < 100 && audit.logs("logs").size() + audit.logs("seculogs").size()
                + audit.logs("systemlogs").size() < 5; i++) {
                Thread.sleep(100);
            }
            for (String kind : new String[] {"logs", "seculogs", "systemlogs"}) {
                audit.logs(kind).forEach(log -> System.out.println(kind + ": " + log.path("operation").asText()
                    + ", user " + log.path("userId").asText() + ", project " + log.path("project").asText()
                    + ", detail " + abbreviate(log.path("detail").asText())));
            }
            System.out.println("bulk requests (logs each): " + audit.bulkSizes());
        }
        // System.exit ends the JVM even if library threads are still running after the stub is
        // closed.
        System.exit(0);
    }

    private static String abbreviate(String text) {
        String line = text.replace("\n", " ");
        // Flattens newlines and cuts long text at 40 characters. For example, a 100-character
        // detail prints as its first 40 characters followed by "... (100 chars)".
        return line.length() > 40 ? line.substring(0, 40) + "... (" + line.length() + " chars)" : line;
    }
}
