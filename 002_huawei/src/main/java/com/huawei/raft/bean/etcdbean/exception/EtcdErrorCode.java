/*
 * Integer ETCD result codes: 0 means success, 100 means the queried key was absent.
 */
package com.huawei.raft.bean.etcdbean.exception;

/**
 * ETCD异常码
 */
public final class EtcdErrorCode {
    /**
     * 操作返回时没有报错
     */
    public static final int SUCCESS = 0;

    /**
     * 查询时key没有找到
     */
    public static final int KEY_NOT_FOUND = 100;

    private EtcdErrorCode(){
        //空的私有构造器
    }

}
