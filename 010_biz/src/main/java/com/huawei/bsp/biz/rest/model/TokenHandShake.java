package com.huawei.bsp.biz.rest.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * token handshake charge for Authentication Mechanism.
 * 
 */
@Data
@AllArgsConstructor
public class TokenHandShake {
    private String randCode;

    private String appInfo;

    /**
     * constructor.
     */
    public TokenHandShake() {
        super();
    }
}
