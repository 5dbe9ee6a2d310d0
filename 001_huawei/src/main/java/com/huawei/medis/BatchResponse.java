/*
 * Merges several Jedis responses into one whose value is the sum of their Long results, for
 * replies counted across several calls.
 */
package com.huawei.medis;

import java.util.List;

import redis.clients.jedis.Builder;
import redis.clients.jedis.Response;

public class BatchResponse<T> extends Response<T> {
    private List<Response<T>> responseList;

    public BatchResponse(Builder<T> b, List<Response<T>> responseList) {
        super(b);
        this.responseList = responseList;
    }

    @Override
    public T get() {
        // A null or empty list gives null, as does a non-Long first result. Results 2, 0 and 3
        // give 5.
        if (null == responseList || responseList.isEmpty()) {
            return null;
        }
        Object data = responseList.get(0).get();
        if (data instanceof Long) {
            Long allRes = 0L;
            for (Response<T> res : responseList) {
                allRes += (Long) res.get();
            }
            return (T) allRes;
        }
        return null;
    }
}
