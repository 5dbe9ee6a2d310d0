package com.huawei.bsp.biz.rest.jwt;

/**
 * A token together with its creation time and validity period.
 *
 */
public class CachedToken {
    private String token;

    /**
     * Set at construction, so the timeout counts in milliseconds from when the object is built.
     */
    private long createTime = System.currentTimeMillis();

    private long timeOutSlot;

    /**
     * @param token      tokenStr
     * @param timeOutSlot timeOutSlot
     */
    public CachedToken(String token, long timeOutSlot) {
        this.token = token;
        this.timeOutSlot = timeOutSlot;
    }

    public boolean isTokenTimeout() {
        // Strictly greater, so a token exactly timeOutSlot ms old is still valid.
        return (System.currentTimeMillis() - (this.createTime)) > this.timeOutSlot;
    }

    public String getToken() {
        return token;
    }
}
