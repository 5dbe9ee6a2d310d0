/*
 * Wraps a decoded IAM token map; getSourceName is overridden only to defer unchanged to
 * TokenMapObj.
 */
package com.huawei.cloudsop.common.tokenhelper.token;

import java.util.Map;

public class IAMToken extends TokenMapObj {
    public IAMToken(Map<String, Object> tokenMapObj) {
        super(tokenMapObj);
    }

    @Override
    public String getSourceName() {
        return super.getSourceName();
    }

}
