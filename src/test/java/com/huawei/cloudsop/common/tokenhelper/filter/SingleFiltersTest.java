/*
 * Calls five filters directly with the proxy request and response from Servlets. Each filter works
 * from the same rule and policy files, the TestCa certificates under the share folder, and the
 * platform server, which answers policy decisions and takes audit writes. A call reports 200 when
 * the filter passes the request to the chain, and otherwise the status the filter set. The
 * OrgFilter test also reads the organisation id the chain sees, and the URLAuthFilter test relies
 * on url.auth.xml written under the app root.
 */
package com.huawei.cloudsop.common.tokenhelper.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.cloudsop.common.tokenhelper.Servlets;
import com.huawei.cloudsop.common.tokenhelper.TestCa;
import com.huawei.cloudsop.common.tokenhelper.TestPlatform;
import com.huawei.cloudsop.common.tokenhelper.filter.urlauthfilter.URLAuthFilter;
import com.huawei.cloudsop.common.tokenhelper.util.env.SysEnvironment;
import com.huawei.platformstub.AuditEndpoint;
import com.huawei.platformstub.PlatformStubServer;
import com.huawei.platformstub.PolicyDecisionEndpoint;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.Filter;

/**
 * IAMFilter, OMSFilter (a permission rule decided by the privilege stand-in), SIAFilter, OrgFilter and
 * URLAuthFilter, each called as the container would.
 */
class SingleFiltersTest {
    @TempDir
    static Path dir;

    static TestCa ca;

    static PlatformStubServer platform;

    /**
     * This file lives outside the temp folder, so tearDown deletes it.
     */
    static Path urlAuthXml = Paths.get(DefaultEnvUtil.getAppRoot(), "etc/framework/url.auth.xml");

    @BeforeAll
    static void setUp() throws Exception {
        // One CA signs both IAM and OM tokens, so the same certificate pair is written to iam_cer
        // and om_cer.
        System.setProperty(SysEnvironment.SHARE_AUTHCONF_PATH, dir.resolve("share").toString());
        ca = new TestCa();
        ca.writeCerts(dir.resolve("share/iam_cer"));
        ca.writeCerts(dir.resolve("share/om_cer"));
        Files.writeString(dir.resolve("right.json"), "["
            + "{\"method\":\"GET\",\"uriPattern\":\"/rest/iam/v1/items\",\"action\":\"iam.read\"},"
            + "{\"method\":\"GET\",\"uriPattern\":\"/rest/om/v1/items\",\"action\":\"om.read\"},"
            + "{\"method\":\"GET\",\"uriPattern\":\"/rest/om/v1/both\",\"action\":\"om.both\"},"
            + "{\"method\":\"GET\",\"uriPattern\":\"/rest/sia/v1/items\",\"action\":\"sia.read\"}]");
        // Each action uses a different operand type: role for IAM, permission for OM and service
        // for SIA.
        Files.writeString(dir.resolve("policy.json"), "{\"iam.read\":\"role:admin\","
            + "\"om.read\":\"permission:demo.read\",\"sia.read\":\"service:demo\","
            + "\"om.both\":\"permission:demo.read & (permission:demo.write & permission:demo.read)\"}");
        // The policy endpoint grants demo.read to user 7 and to no one else, so user 8 is refused;
        // the audit endpoint collects log records.
        platform = TestPlatform.start(new PolicyDecisionEndpoint().grant(7, "demo.read"), new AuditEndpoint());
        Files.createDirectories(urlAuthXml.getParent());
        // Maps operation demo.read to the /rest/x/v1 prefix, which the URLAuthFilter test uses.
        Files.writeString(urlAuthXml,
            "<c><auth><operation id=\"demo.read\"><url>/rest/x/v1</url></operation></auth></c>");
    }

    @AfterAll
    static void tearDown() throws Exception {
        Files.deleteIfExists(urlAuthXml);
        platform.close();
    }

    /**
     * Unlike iamJson, an OM token body has no token wrapper; the domain id becomes org-<userId>,
     * which OrgFilter reports.
     */
    private static String omToken(String userId) throws Exception {
        return ca.token("{\"expires_at\":\"" + Instant.now().plus(30, ChronoUnit.MINUTES) + "\",\"user\":{\"id\":\""
            + userId + "\",\"name\":\"om" + userId + "\",\"domain\":{\"id\":\"org-" + userId + "\",\"name\":\"Org\"}}}");
    }

    /**
     * @return the status set, 200 when the request reached the chain; seen records what the chain saw
     */
    private static int call(Filter filter, String uri, Map<String, String> headers, List<String> seen)
        throws Exception {
        // Status stays 0 if the filter neither sets one nor calls the chain; a chain call
        // overwrites any earlier status with 200.
        AtomicInteger status = new AtomicInteger();
        filter.doFilter(Servlets.request("GET", uri, headers), Servlets.response(status), (req, res) -> {
            status.set(200);
            // The org id is read while the chain runs, that is, while the filter's context is in
            // place.
            seen.add(ContextUtil.getOrgId());
        });
        return status.get();
    }

    private static int call(Filter filter, String uri, Map<String, String> headers) throws Exception {
        return call(filter, uri, headers, new ArrayList<>());
    }

    @Test
    void iamFilterChecksRoles() throws Exception {
        IAMFilter filter = new IAMFilter(dir.resolve("right.json").toString(), dir.resolve("policy.json").toString());
        // admin passes role:admin, while guest is refused with 403.
        assertEquals(200, call(filter, "/rest/iam/v1/items",
            Map.of("x-auth-token", ca.token(TestCa.iamJson("ann", "dom1", 30, "admin")))));
        assertEquals(403, call(filter, "/rest/iam/v1/items",
            Map.of("x-auth-token", ca.token(TestCa.iamJson("bob", "dom1", 30, "guest")))));
    }

    @Test
    void omsFilterAsksThePrivilegeServiceAndAuditsRefusals() throws Exception {
        OMSFilter filter = new OMSFilter(dir.resolve("right.json").toString(), dir.resolve("policy.json").toString());
        assertEquals(200, call(filter, "/rest/om/v1/items", Map.of("x-user-token", omToken("7"))));
        assertEquals(403, call(filter, "/rest/om/v1/items", Map.of("x-user-token", omToken("8"))));
        // One seculogs record for the single refusal above.
        assertEquals(1, platform.endpoint(AuditEndpoint.class).logs("seculogs").size());
        // the right operand of & is itself a group: demo.write is needed too
        assertEquals(403, call(filter, "/rest/om/v1/both", Map.of("x-user-token", omToken("7"))));
    }

    @Test
    void siaFilterLetsRequestsThroughUnchecked() throws Exception {
        SIAFilter filter = new SIAFilter(dir.resolve("right.json").toString(), dir.resolve("policy.json").toString());
        // The request has no token and no headers, yet it reaches the chain.
        assertEquals(200, call(filter, "/rest/sia/v1/items", Map.of()));
    }

    @Test
    void orgFilterSetsTheOrganisationOfTheRequest() throws Exception {
        OrgFilter filter = new OrgFilter();
        List<String> seen = new ArrayList<>();
        // The property is cleared in finally so that later code sees SaaS mode off even if a call
        // fails.
        System.setProperty(SysEnvironment.ENABLE_SAAS, "true");
        try {
            call(filter, "/rest/any", Map.of("x-org-id", "org-9"), seen);
            // Without x-org-id the id comes from the token's domain id, org-7.
            call(filter, "/rest/any", Map.of("x-user-token", omToken("7")), seen);
        } finally {
            System.clearProperty(SysEnvironment.ENABLE_SAAS);
        }
        // With the property cleared, the same x-org-id header is ignored and the chain sees null.
        call(filter, "/rest/any", Map.of("x-org-id", "org-9"), seen);
        assertEquals(List.of("org-9", "org-7"), seen.subList(0, 2));
        assertNull(seen.get(2));
        // Nothing is left in the context after the filter returns.
        assertNull(ContextUtil.getOrgId());
    }

    @Test
    void urlAuthFilterChecksRequestsFromTheRouter() throws Exception {
        URLAuthFilter filter = new URLAuthFilter();
        // No FilterConfig is passed; the test relies on the url.auth.xml written in setUp.
        filter.init(null);
        // Requests marked x-reqfrom er under /rest/x/v1 are checked for demo.read, so user 7
        // passes and user 8 is refused.
        assertEquals(200, call(filter, "/rest/x/v1/items", Map.of("x-reqfrom", "er", "X-User-Id", "7")));
        assertEquals(403, call(filter, "/rest/x/v1/items", Map.of("x-reqfrom", "er", "X-User-Id", "8")));
        // Without x-reqfrom the same user 8 is let through.
        assertEquals(200, call(filter, "/rest/x/v1/items", Map.of("X-User-Id", "8")));
        // A path outside every configured url is not checked.
        assertEquals(200, call(filter, "/rest/y/v1/items", Map.of("x-reqfrom", "er", "X-User-Id", "8")));
    }
}
