/*
 * Wraps one shared raft-backed etcd client in an enum singleton and turns most store failures into
 * boolean results or rethrown exceptions. connectByTestAll must run first, because it creates the
 * client and probes it with a member listing. Every other method uses that field without a null
 * check. The existence checks report a not-found error as false and let any other error propagate.
 */
package com.huawei.aamonitor.util.etcd;

import com.huawei.raft.bean.etcdbean.EtcdNode;
import com.huawei.raft.bean.etcdbean.EtcdResult;
import com.huawei.raft.bean.etcdbean.exception.EtcdErrorCode;
import com.huawei.raft.bean.etcdbean.exception.EtcdException;
import com.huawei.raft.client.interfaces.IClient;
import com.huawei.raft.client.outer.RaftRequestClient;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton client for the raft based etcd store.
 */
public enum AAMEtcdClient {
    INSTANCE;

    private static final Logger LOGGER = LoggerFactory.getLogger(AAMEtcdClient.class);

    /**
     * Created on the first connectByTestAll call and reused afterwards; it stays null until then.
     */
    private IClient etcdClient;

    public boolean connectByTestAll() {
        if (etcdClient == null) {
            this.etcdClient = new RaftRequestClient();
        }
        try {
            // The member listing only serves as a reachability probe: its result is discarded, and
            // any EtcdException means the store is not usable yet.
            this.etcdClient.listMembers();
            return true;
        } catch (EtcdException e) {
            LOGGER.error("ETCD(raft) is not initialized when connecting by test.");
            return false;
        }
    }

    public boolean set(String key, String value) {
        try {
            this.etcdClient.set(key, value);
            return true;
        } catch (EtcdException e) {
            LOGGER.error("setEtcdException|key:{};value:{}, e:{}", key, value, e);
            return false;
        }
    }

    /**
     * Same as the two-argument set, but it passes the ttl to the client and logs only the key and
     * value on failure.
     */
    public boolean set(String key, String value, Integer ttl) {
        try {
            this.etcdClient.set(key, value, ttl);
            return true;
        } catch (EtcdException e) {
            LOGGER.error("setEtcdException|key:{};value:{}", key, value);
            return false;
        }
    }

    public EtcdResult get(String key) throws EtcdException {
        return this.etcdClient.get(key);
    }

    /**
     * 判断目录是否存在
     *
     * @param dir 目录
     * @return true if exists
     */
    public boolean dirExist(String dir) throws EtcdException {
        try {
            etcdClient.listDir(dir);
            return true;
        } catch (EtcdException e) {
            // Only KEY_NOT_FOUND counts as absent; any other error code is rethrown, so callers
            // can't mistake a failed lookup for a missing directory.
            if (e.getErrorCode() == EtcdErrorCode.KEY_NOT_FOUND) {
                return false;
            } else {
                throw e;
            }
        }
    }

    public boolean keyExist(String key) throws EtcdException {
        try {
            etcdClient.get(key);
            return true;
        } catch (EtcdException e) {
            if (e.getErrorCode() == EtcdErrorCode.KEY_NOT_FOUND) {
                return false;
            } else {
                throw e;
            }
        }
    }

    public EtcdResult deleteDir(String dir, boolean recursive) throws EtcdException {
        return this.etcdClient.deleteDir(dir, recursive);
    }

    /**
     * Any EtcdException yields false, whatever its error code, unlike dirExist and keyExist, which
     * only treat KEY_NOT_FOUND as a negative answer.
     */
    public boolean createDir(String dir) {
        try {
            this.etcdClient.createDir(dir);
            return true;
        } catch (EtcdException e) {
            return false;
        }
    }

    public List<EtcdNode> listDir(String dir, boolean recursive) throws EtcdException {
        return this.etcdClient.listDir(dir, recursive);
    }

    public EtcdResult createOrderKey(String dir, String value, Integer ttl) throws EtcdException {
        return this.etcdClient.createOrderKey(dir, value, ttl);
    }
}
