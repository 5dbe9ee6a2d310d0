package com.huawei.raft.client.interfaces;

import com.huawei.raft.bean.etcdbean.EtcdResult;

/**
 * Exactly one of the two methods is called per watch event, on the handler's single callback
 * thread.
 */
public interface WatchListener {
    /**
     * 收到返回值后的第一动作
     *
     * @param result 操作后的返回值
     */
    void changed(EtcdResult result);

    /**
     * 收到异常后的第一操作
     *
     * @param t 返回的异常
     */
    void onException(Throwable t);
}
