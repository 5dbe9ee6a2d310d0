/*
 * Immutable pair of type and service with value-based equals and hashCode, so two instances made
 * from equal strings act as the same map key.
 */
package com.huawei.bsp.biz.rest.jwt;

import java.util.Objects;

/**
 * 令牌类型（sia/iam）与目标服务，作为令牌缓存的键。
 *
 */
public class ServiceConfig {
    private final String type;

    private final String service;

    /**
     * @param type    token type, sia or iam
     * @param service service the token is for
     */
    public ServiceConfig(String type, String service) {
        this.type = type;
        this.service = service;
    }

    public String getType() {
        return type;
    }

    public String getService() {
        return service;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ServiceConfig)) {
            return false;
        }
        ServiceConfig other = (ServiceConfig) obj;
        // Objects.equals lets either field be null, and two nulls count as equal; Objects.hash
        // gives matching hash codes for such pairs.
        return Objects.equals(type, other.type) && Objects.equals(service, other.service);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, service);
    }
}
