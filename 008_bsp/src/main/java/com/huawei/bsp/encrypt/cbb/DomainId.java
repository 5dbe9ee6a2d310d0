package com.huawei.bsp.encrypt.cbb;

/**
 * Local key names: the KMC domain each one uses, and the local key file (itself one of these names, in lower case)
 * that stands for it when no KMC is used.
 */
public enum DomainId {
    COMMON_DEFAULT(0, "common_shared"),
    COMMON_LOCAL(1, "common_shared"),
    REDIS_LOCAL(2, "redis_shared"),
    SERVICE_TOKEN_LOCAL(3, "service_token_shared"),
    PROTECT_LOCAL(4, "protect_local"),
    DATASIGN_LOCAL(5, "datasign_local"),
    AUDITSIGN_LOCAL(6, "auditsign_local"),
    COMMON_SHARED(7, "common_shared"),
    REDIS_SHARED(8, "redis_shared"),
    SERVICE_TOKEN_SHARED(9, "service_token_shared"),
    COMMON_REMOTE(10, "common_remote"),
    COMMON_MGR_REMOTE(11, "common_mgr_remote"),
    REDIS_REMOTE(12, "redis_remote"),
    REDIS_MGR_REMOTE(13, "redis_mgr_remote");

    private final int domainId;

    private final String keyName;

    DomainId(int domainId, String keyName) {
        this.domainId = domainId;
        this.keyName = keyName;
    }

    public int getDomainId() {
        return domainId;
    }

    public String getKeyName() {
        return keyName;
    }
}
