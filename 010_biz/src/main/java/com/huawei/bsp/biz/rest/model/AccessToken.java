package com.huawei.bsp.biz.rest.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * a service access token implement
 * 
 */
@Data
@NoArgsConstructor
public class AccessToken {
    /**
     * Token lifetimes are kept in seconds and compared against millisecond clock readings, so this
     * factor converts between them.
     */
    private static final long ONE_SEC = 1000;

    private String accessToken;

    /**
     * access token duration time, in seconds
     *
     */
    private int expire;

    /**
     * access token create time
     *
     */
    private long createTime;

    /**
     * constructor.
     * 
     * @param accessTok access token
     * @param expireTime expire time
     */
    public AccessToken(String accessTok, int expireTime) {
        this.accessToken = accessTok;
        this.expire = expireTime;
        this.createTime = System.currentTimeMillis();
    }

    /**
     * judge if the access token is valid.
     * 
     * @return true-valid
     */
    public boolean valid() {
        if (this.expire == 0) {
            // never expire
            return true;
        } else {
            // Uses long arithmetic, so expire 60 allows 60000 ms after creation with no int
            // overflow.
            return (System.currentTimeMillis() - this.createTime) <= (ONE_SEC * this.expire);
        }
    }
}
