package com.huawei.bsp.biz.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.bsp.remoteservice.exception.ServiceException;

import org.junit.jupiter.api.Test;

/**
 * The backend proxy sends relative paths to the backend ER, https://<globalBackendLBFloatIPAddr>:26330
 * (the surefire setting points it at 127.0.0.1, where nothing serves the ER, so the call fails naming the URL).
 */
class RestfulBackendProxyTest {
    @Test
    void prefixesTheBackendErAddress() {
        // Set by the surefire environment; the message check below depends on it.
        assertEquals("127.0.0.1", System.getenv("globalBackendLBFloatIPAddr"));

        ServiceException ex = assertThrows(ServiceException.class,
            () -> RestfulBackendProxy.getRestful().get("/rest/demo/v1/hello", null));

        // The "_" cache-buster value changes per call, so only the prefix up to "_=" is checked.
        assertTrue(ex.getMessage().contains("GET https://127.0.0.1:26330/rest/demo/v1/hello?_="), ex.getMessage());
    }
}
