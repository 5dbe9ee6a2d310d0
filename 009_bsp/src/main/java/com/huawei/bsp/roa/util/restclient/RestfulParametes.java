/*
 * Mutable holder of one request's query parameters, headers and raw body, which HttpRest reads
 * when it builds the URL and the request.
 */
package com.huawei.bsp.roa.util.restclient;

import java.util.HashMap;
import java.util.Map;

/**
 * REST请求的参数：查询参数、请求头及消息体
 *
 */
public class RestfulParametes {

    /**
     * get and put work on this map, and getParamMap returns the live map, so changes made through
     * it are sent too.
     */
    private Map<String, String> paramMap = new HashMap<>();

    private Map<String, String> headerMap = new HashMap<>();

    private String rawData;

    public String get(String key) {
        return paramMap.get(key);
    }

    /**
     * Returns the previous value for the key, or null if there was none.
     */
    public String put(String key, String value) {
        return paramMap.put(key, value);
    }

    public Map<String, String> getParamMap() {
        return paramMap;
    }

    public String getHttpContextHeader(String key) {
        return headerMap.get(key);
    }

    public String putHttpContextHeader(String key, String value) {
        return headerMap.put(key, value);
    }

    public Map<String, String> getHeaderMap() {
        return headerMap;
    }

    public void setHeaderMap(Map<String, String> headerMap) {
        // A null map is replaced by an empty one so readers never see null; a non-null map is kept
        // by reference, not copied.
        this.headerMap = headerMap == null ? new HashMap<>() : headerMap;
    }

    public String getRawData() {
        return rawData;
    }

    public void setRawData(String rawData) {
        this.rawData = rawData;
    }
}
