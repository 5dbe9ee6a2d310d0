package com.huawei.cloudsop.common.tokenhelper.jwt;

/**
 * CacheItem.
 */
public class CachedToken {

    private final long createTime;

    private final long timeOutSlot;

    private final String token;

    /**
     * constructor of class.
     *
     * @param token   the sia token.
     * @param timeout interval in milliseconds.
     */
    public CachedToken(String token, long timeout) {
        // Creation time is taken here, so the timeout counts from when the entry is built, not
        // from when the token was issued.
        this.createTime = System.currentTimeMillis();
        this.token = token;
        this.timeOutSlot = timeout;
    }

    /**
     * judge if the token is time out.
     *
     * @return true if the token has timed out
     */
    public boolean isTokenTimeout() {
        // The comparison is strict, so with a timeout of 3,600,000 the token is still valid at
        // exactly one hour and expires one millisecond later.
        return System.currentTimeMillis() - createTime > timeOutSlot;
    }

    public String getToken() {
        return token;
    }
}
