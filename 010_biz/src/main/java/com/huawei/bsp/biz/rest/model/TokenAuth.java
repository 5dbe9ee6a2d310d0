package com.huawei.bsp.biz.rest.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * token auth implement of Authentication Mechanism.
 * 
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TokenAuth {
    private String authCode;

    private String appInfo;
}
