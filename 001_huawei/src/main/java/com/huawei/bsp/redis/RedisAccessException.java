/*
 * Unchecked error for failed Redis access, including values that cannot be converted to or from
 * JSON, with an optional message and cause.
 */
package com.huawei.bsp.redis;

/**
 * RedisAccessException <br/>
 *
 * 访问Redis失败 <br/>
 */
public class RedisAccessException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public RedisAccessException(String message) {
        super(message);
    }

    public RedisAccessException(Throwable cause) {
        super(cause);
    }

    public RedisAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
