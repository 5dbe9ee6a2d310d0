package com.huawei.baize.avauger.util.concurrent;

/**
 * Future Callback
 *
 */
public interface FutureCallback<V> {
    /**
     * 成功执行回调
     *
     * @param result 执行结果
     **/
    void onSuccess(V result);

    /**
     * 异常回调
     *
     * @param throwable Throwable
     **/
    void onFailure(Throwable throwable);

}
