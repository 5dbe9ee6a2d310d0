/*
 * Supplies a web server configuration named default with a single local HTTPS connector, created
 * lazily on the first getConnectors call. The connector binds to the loopback address matching
 * IP_VERSION and takes its port from AppVersionUtil for the current process.
 */
package com.huawei.bsp.deploy.util;

import com.huawei.bsp.deploy.def.ServerConnector;
import com.huawei.bsp.deploy.def.WebServerConf;

import java.util.LinkedList;
import java.util.List;

public class WebServerConfImpl extends WebServerConf{
    
    private List<ServerConnector> defaultConn = new LinkedList<ServerConnector>();
    
    @Override
    public String getName() {
        return "default";
    }
    
    @Override
    public List<ServerConnector> getConnectors() {
        // Adds only when the list is empty, so repeated calls return the same single-entry list;
        // if a caller empties it, the next call adds a new connector.
        if (defaultConn.isEmpty()) {
            defaultConn.add(new DefaultConnector());
        }
        
        return defaultConn;
    }
    
    static class DefaultConnector extends ServerConnector {

        @Override
        public String getConnectorName() {
            return "httpsport";
        }

        @Override
        public String getProtocolType() {
            return "https";
        }
        
        @Override
        public boolean isNeedRegister() {
            return true;
        }
        
        @Override
        public String getIP() {
            // Same test as SystemUtil.isIpV6Env: only the exact value 6 selects the IPv6 loopback.
            if ("6".equals(System.getenv("IP_VERSION"))) {
                return "::1";
            }
            return "127.0.0.1";
        }

        @Override
        public String getPort() {
            return AppVersionUtil.getInstance().getProcessLocalPort(AppVersionUtil.getProcessName());
        }
        
    }

}
