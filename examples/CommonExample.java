/*
 * Runs three independent parts in order. First come helpers that need no server. Second is a
 * permission check against a PrivilegeEndpoint on a stub started for that block only. Third is a
 * Redis Lua call: its failure is caught and printed, so the example reaches its exit even without
 * Redis.
 */
package examples;

import com.huawei.bsp.biz.common.boot.AuthenticationAdapter;
import com.huawei.bsp.biz.common.redis.LuaExecutor;
import com.huawei.bsp.biz.common.util.CookieUtil;
import com.huawei.bsp.biz.common.util.PageUtil;
import com.huawei.bsp.biz.common.util.ParamChecker;
import com.huawei.bsp.biz.rest.RestfulBackendProxy;
import com.huawei.bsp.roa.util.restclient.RestfulFactory;
import com.huawei.platformstub.PlatformStubServer;
import com.huawei.platformstub.PrivilegeEndpoint;

import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import redis.clients.jedis.Jedis;

/**
 * 012_common: paging, a session cookie, parameter checks, the URL permission check against the privilege stand-in
 * (started here on a free loopback port) and, when a Redis listens on 127.0.0.1:6379, a Lua script.
 */
public class CommonExample {
    public static void main(String[] args) throws Exception {
        System.out.println("page 2 of 1..12 by 5: "
            + PageUtil.page(IntStream.rangeClosed(1, 12).boxed().collect(Collectors.toList()), 5, 2));
        // The value a b;c holds a space and a semicolon, which a cookie value cannot carry
        // unescaped.
        System.out.println("cookie: " + CookieUtil.getCookieStr("bspsession", "a b;c", "/", true, true, null, null));
        System.out.println("invisible chars in \"a\\tb\": " + ParamChecker.checkInvisible("a\tb"));

        try (PlatformStubServer stub = new PlatformStubServer("127.0.0.1", 0).defaultEndpoints().start()) {
            System.setProperty(PlatformStubServer.CLIENT_SETTING, stub.url());
            // backend calls over plain HTTP to the stand-in instead of https://$globalBackendLBFloatIPAddr:26330
            RestfulBackendProxy.setRest(RestfulFactory.getRestInstance());
            // Only user.read is granted to viewer. user.delete is asked for too, to show a
            // privilege that was not granted.
            stub.endpoint(PrivilegeEndpoint.class).allow("viewer", "user.read");
            boolean[] allowed = new AuthenticationAdapter().auth(new String[] {"user.read", "user.delete"}, "viewer");
            System.out.println("viewer may user.read, user.delete: " + Arrays.toString(allowed));
        }

        // The Jedis client is closed by try-with-resources. Any exception, including a refused
        // connection, is caught below and printed.
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            LuaExecutor incr = new LuaExecutor("return redis.call('incr', KEYS[1])");
            System.out.println("lua incr common-example: " + incr.execute(jedis, 1, "common-example"));
        } catch (Exception e) {
            System.out.println("no Redis on 127.0.0.1:6379: " + e.getMessage());
        }
        // The explicit exit ends the JVM even if library threads are still running.
        System.exit(0);
    }
}
