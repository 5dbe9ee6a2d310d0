/*
 * Mutable result bean that HttpRest fills with the status, body and headers of a reply.
 */
package com.huawei.bsp.roa.util.restclient;

import java.util.HashMap;
import java.util.Map;

/**
 * REST调用的响应：状态码、响应头及响应内容
 *
 */
public class RestfulResponse {

    /**
     * -1 marks a response whose status was never set, since real HTTP statuses are positive.
     */
    private int status = -1;

    private Map<String, String> respHeaderMap = new HashMap<>();

    private String responseContent;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Map<String, String> getRespHeaderMap() {
        return respHeaderMap;
    }

    /**
     * The given map is stored as is, so null is possible here even though the field starts as an
     * empty map.
     */
    public void setRespHeaderMap(Map<String, String> respHeaderMap) {
        this.respHeaderMap = respHeaderMap;
    }

    public String getResponseContent() {
        return responseContent;
    }

    public void setResponseContent(String responseContent) {
        this.responseContent = responseContent;
    }
}
