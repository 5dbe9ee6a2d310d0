/*
 * Starts the platform stub on the platform address with a free port, and a ROA server from
 * RoaLauncher. One RestAdapter client then drives both: it calls the demo resource by absolute URL
 * and the session endpoint by a bare path. The ROA server is stopped in a finally block and the
 * stub is closed by try-with-resources, in that order, before the explicit exit.
 */
package examples;

import com.huawei.bsp.biz.rest.RestAdapter;
import com.huawei.bsp.biz.rest.RestfulProxy;
import com.huawei.bsp.biz.rest.jwt.SIAInterfaceImpl;
import com.huawei.bsp.biz.rest.jwt.ServiceConfig;
import com.huawei.bsp.biz.util.SecureRandGen;
import com.huawei.bsp.biz.util.SessionUtil;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.util.restclient.Restful;
import com.huawei.bsp.roa.util.restclient.RestfulParametes;
import com.huawei.bsp.roa.util.restclient.RestfulResponse;
import com.huawei.platformstub.PlatformStubServer;

import org.eclipse.jetty.server.Server;

/**
 * The biz REST client (010_biz) against the ROA launcher and the platform stand-in, both on free loopback ports:
 * a GET through RestfulProxy/RestAdapter, an error parsed into a ServiceException, a session lookup and a SIA token
 * (the JWT comes from $APP_ROOT/etc/authconf/jwt/jwt_${APP_NAME}.json).
 */
public final class BizExample {
    private BizExample() {
    }

    public static void main(String[] args) throws Exception {
        try (PlatformStubServer platform = PlatformStubServer.onPlatformAddress(0).defaultEndpoints().start()) {
            System.setProperty(PlatformStubServer.CLIENT_SETTING, platform.url());
            // Port 0 lets the server bind a free port, and RoaLauncher.port reads back the one it
            // got.
            Server roa = RoaLauncher.start(0);
            try {
                String base = "http://127.0.0.1:" + RoaLauncher.port(roa) + "/rest/demo/v1";
                Restful rest = new RestAdapter(RestfulProxy.getRestful());
                RestfulResponse hello = rest.get(base + "/hello?name=biz", new RestfulParametes());
                System.out.println("GET hello -> " + hello.getStatus() + " " + hello.getResponseContent());
                // A fresh server holds no item 42, so getItem answers demo.not_found with 404. The
                // client turns that error into the ServiceException caught below.
                try {
                    rest.get(base + "/items/42", new RestfulParametes());
                } catch (ServiceException e) {
                    System.out.println("GET items/42 -> ServiceException " + e.getId() + " " + e.getHttpCode());
                }

                // The PUT carries the session id in X-Uni-Session-Id and the attributes as JSON.
                // getSessionAttr then asks for the same id, demo-session.
                RestfulParametes session = new RestfulParametes();
                session.putHttpContextHeader("X-Uni-Session-Id", "demo-session");
                session.setRawData("{\"userName\":\"admin\",\"userId\":\"1\"}");
                rest.put("/i/unisess/v1/sessions/self", session);
                System.out.println("session attributes userName, userId -> "
                    + SessionUtil.getSessionAttr("demo-session", new String[] {"userName", "userId"}));

                // The token is printed between quotes so that an empty result stays visible.
                System.out.println("SIA token for UniSessionService -> '"
                    + SIAInterfaceImpl.getSIAToken(new ServiceConfig("sia", "UniSessionService")) + "'");
                System.out.println("random code -> " + SecureRandGen.genCode(8));
            } finally {
                // Stops the ROA server even when a call above throws. The stub is closed
                // afterwards by the try-with-resources.
                roa.stop();
            }
        }
        // the schedulers of CipherUtil (008) and TalcConfigure (015) keep the JVM alive
        System.exit(0);
    }
}
