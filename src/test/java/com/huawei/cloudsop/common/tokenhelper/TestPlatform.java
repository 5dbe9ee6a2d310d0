package com.huawei.cloudsop.common.tokenhelper;

import com.huawei.bsp.roa.util.restclient.HttpRest;
import com.huawei.cloudsop.common.tokenhelper.util.rpc.RestHelper;
import com.huawei.platformstub.PlatformStubServer;
import com.huawei.platformstub.StubEndpoint;

import java.lang.reflect.Field;

/**
 * Starts the platform stand-in on a free loopback port and points the REST client at it. RestHelper sends to
 * https://$globalBackendLBFloatIPAddr:26330, a fixed port; the surefire block sets that variable for 010's tests, so
 * here RestHelper is given the relative paths it uses when the variable is unset, and the 009 client sends them to
 * the stand-in (roa.restclient.server).
 */
public final class TestPlatform {
    private TestPlatform() {
    }

    public static PlatformStubServer start(StubEndpoint... endpoints) throws Exception {
        // Port 0 lets the OS pick a free loopback port; url() reports it.
        PlatformStubServer platform = new PlatformStubServer("127.0.0.1", 0);
        for (StubEndpoint endpoint : endpoints) {
            platform.add(endpoint);
        }
        platform.start();
        // This property is JVM-wide and stays set for every later test in the same JVM.
        System.setProperty(HttpRest.DEFAULT_SERVER_PROPERTY, platform.url());
        Field backend = RestHelper.class.getDeclaredField("backendErAddr");
        backend.setAccessible(true);
        // The field is static, hence the null target; an empty address makes RestHelper send
        // relative paths.
        backend.set(null, "");
        return platform;
    }
}
