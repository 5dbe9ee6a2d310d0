/*
 * Gives the millisecond time at which the class loaded, as a decimal string, for use as the cache
 * identity.
 */
package com.huawei.bsp.roa.web;

import com.huawei.bsp.roa.CacheStrategy;

import java.util.Date;

public class DefaultCacheStrategy implements CacheStrategy {
    static long bootTime = new Date().getTime();

    @Override
    public String getIdentity() {
        return bootTime + "";
    }

}
