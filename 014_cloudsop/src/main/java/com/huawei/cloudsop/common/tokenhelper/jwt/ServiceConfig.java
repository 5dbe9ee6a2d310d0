/*
 * A URL's token settings, made of a type and a target service. Equality and hashing use both
 * fields, so it can serve as a cache key.
 */
package com.huawei.cloudsop.common.tokenhelper.jwt;

import java.util.Objects;

/**
 * service_url_config.json中一个URL的配置：令牌类型（sia/iam）与目标服务，也是令牌缓存的键
 */
public class ServiceConfig {
    private String type;

    private String service;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    /**
     * Null-safe on each field through Objects.equals, so two configs with both fields null are
     * equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ServiceConfig)) {
            return false;
        }
        ServiceConfig other = (ServiceConfig) obj;
        return Objects.equals(type, other.type) && Objects.equals(service, other.service);
    }

    /**
     * Consistent with equals. If a setter changes either field while the object is a map key, the
     * cached entry can no longer be found.
     */
    @Override
    public int hashCode() {
        return Objects.hash(type, service);
    }
}
