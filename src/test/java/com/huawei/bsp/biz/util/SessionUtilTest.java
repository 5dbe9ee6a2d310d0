/*
 * Starts the platform stub server on a free port, points clients at it, and creates session s-1
 * holding userName and userId with a PUT to the session endpoint before any test runs. The test
 * then reads attributes through SessionUtil, expecting null for an attribute the session lacks and
 * a 404 ServiceException for an unknown session id.
 */
package com.huawei.bsp.biz.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.util.restclient.RestfulFactory;
import com.huawei.bsp.roa.util.restclient.RestfulParametes;
import com.huawei.platformstub.PlatformStubServer;

import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Session attributes from the UniSession stand-in.
 */
class SessionUtilTest {
    private static PlatformStubServer stub;

    @BeforeAll
    static void start() throws Exception {
        stub = new PlatformStubServer("127.0.0.1", 0).defaultEndpoints().start();
        System.setProperty(PlatformStubServer.CLIENT_SETTING, stub.url());
        RestfulParametes session = new RestfulParametes();
        session.putHttpContextHeader("X-Uni-Session-Id", "s-1");
        session.setRawData("{\"userName\":\"admin\",\"userId\":\"1\"}");
        // The session id travels in the X-Uni-Session-Id header, and a 200 here confirms the
        // session exists before the reads.
        assertEquals(200, RestfulFactory.getRestInstance().put("/i/unisess/v1/sessions/self", session).getStatus());
    }

    @AfterAll
    static void stop() {
        stub.close();
    }

    @Test
    void readsTheAttributesOfAKnownSession() throws Exception {
        assertEquals(Arrays.asList("admin", null), SessionUtil.getSessionAttr("s-1", new String[] {"userName", "tenant"}));

        ServiceException ex = assertThrows(ServiceException.class,
            () -> SessionUtil.getSessionAttr("s-2", new String[] {"userName"}));
        assertEquals("unisess.session.not_found", ex.getId());
        assertEquals(404, ex.getHttpCode());
    }
}
