/*
 * Collects custom header names and values. Each setCustomerHeaderMap call adds one entry and
 * replaces any value under the same key, and the getter returns the live map.
 */
package com.huawei.cloudsop.common.tokenhelper.model;

import java.util.HashMap;
import java.util.Map;

public class CustomizedAuthEntity {

    private final Map<String, String> customerHeaderMap = new HashMap<>();

    public Map<String, String> getCustomerHeaderMap() {
        return customerHeaderMap;
    }

    public void setCustomerHeaderMap(String key, String value) {
        customerHeaderMap.put(key, value);
    }
}
