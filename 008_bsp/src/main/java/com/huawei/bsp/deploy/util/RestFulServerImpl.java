package com.huawei.bsp.deploy.util;

import com.huawei.bsp.deploy.def.RestFulServerInfo;
import com.huawei.bsp.deploy.model.IpPortPair;

public class RestFulServerImpl extends RestFulServerInfo {

    private IpPortPair pair = null;

    public RestFulServerImpl(){
        // Resolved once at construction; later address changes are not seen by this instance.
        pair = AppVersionUtil.getInstance().getProcessIRAddress(AppVersionUtil.getProcessName());
    }

    @Override
    public String getIP() {
        if (pair != null)
            return pair.getIp();
        else if("6".equals(System.getenv("IP_VERSION")))
            return "::1"; 
        else
            return "127.0.0.1";
    }

    @Override
    public String getPort() {

        // The port fallback applies only when no address pair was found.
        if (pair != null)
            return pair.getPort();
        else
            return "32008"; 
    }
}
