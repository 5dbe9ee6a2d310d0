/*
 * Describes one traced call: begin opens it with a TrackerContext, app point, span id and
 * client/server IPs, and optionally a URI and middleware type; appendExtInfo adds key-value
 * details; end closes it with its outcome.
 */
package com.huawei.talc.api;

import com.huawei.talc.bean.WoodpeckerAdd;
import com.huawei.talc.constant.MiddlewareType;

public interface Tracker {

    public void begin(TrackerContext ctx, AppPoint appPoint, String spanID, String clientIP,
            String serverIP);

    public void begin(TrackerContext ctx, AppPoint appPoint, String spanID, String clientIP,
            String serverIP, String httpURI, MiddlewareType middlewareType);

    public void begin(TrackerContext ctx, AppPoint appPoint, String spanID, String clientIP,
                      String serverIP, String httpURI);

    public void appendExtInfo(String key, Object value) ;

    public void end(boolean isOK);

    /**
     * Later overloads of end add a data length, and then a WoodpeckerAdd bean, to the outcome
     * flag.
     */
    public void end(boolean isOK, int dataLength) ;

    public void end(boolean isOK, int dataLength, WoodpeckerAdd woodpeckerAdd);

    public void setFromBrowser();

}
