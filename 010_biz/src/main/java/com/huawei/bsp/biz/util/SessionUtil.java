/*
 * Reads attributes of a user session by calling the session service's "self" endpoint with the
 * session id in a header and picking the requested keys from the JSON reply. The REST client is
 * built on each call from a shared ServiceTokenHelper, which a static block creates by reflection
 * and setSvcTokenHelper can replace.
 */
package com.huawei.bsp.biz.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.huawei.bsp.biz.rest.RestAdapter;
import com.huawei.bsp.biz.rest.RestfulProxy;
import com.huawei.bsp.biz.rest.ServiceTokenHelper;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.util.restclient.RestfulParametes;
import com.huawei.bsp.roa.util.restclient.RestfulResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SessionUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(SessionUtil.class);

    private static final String SESSION_PATH = "/i/unisess/v1/sessions/self";

    private static ServiceTokenHelper svcTokenHelper;

    static {
        try {
            // If the class cannot be loaded or instantiated, the error is only logged and the
            // helper stays null until setSvcTokenHelper assigns one.
            svcTokenHelper = (ServiceTokenHelper) Class.forName("com.huawei.bsp.biz.rest.gapi.impl.ServiceTokenHelperImpl").newInstance();
        } catch (ReflectiveOperationException e) {
            LOGGER.error("init service token helper fail");
        }
    }

    public static List<String> getSessionAttr(String sessionId, String[] keys) throws ServiceException {
        RestfulParametes paramGet = new RestfulParametes();
        paramGet.putHttpContextHeader("X-Uni-Session-Id", sessionId);
        RestfulResponse rsp = new RestAdapter(RestfulProxy.getRestful(svcTokenHelper)).get(SESSION_PATH, paramGet);
        try {
            Map<String, String> map = JsonUtil.unMarshal(rsp.getResponseContent(), new MapTypeReference());
            // Values come back in the order of keys, with null for any key the session lacks, e.g.
            // keys {"user", "role"} against {"user":"u1"} gives ["u1", null]; a null map gives an
            // empty list.
            List<String> attrs = new ArrayList<>(keys.length);
            for (String key : keys) {
                if (map != null) {
                    attrs.add(map.get(key));
                }
            }
            return attrs;
        } catch (IOException e) {
            LOGGER.error("get session attr fail", e);
            // A body that cannot be parsed as a string map is reported as a ServiceException with
            // code 401.
            throw new ServiceException("bad_param", 401);
        }
    }

    public static void setSvcTokenHelper(ServiceTokenHelper svcTokenHelper) {
        SessionUtil.svcTokenHelper = svcTokenHelper;
    }

    /**
     * Subclassing TypeReference keeps the Map<String, String> type arguments available at runtime
     * for the JSON mapping.
     */
    private static class MapTypeReference extends TypeReference<Map<String, String>> {
    }
}
