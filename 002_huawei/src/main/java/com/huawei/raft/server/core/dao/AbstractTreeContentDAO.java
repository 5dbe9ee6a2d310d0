package com.huawei.raft.server.core.dao;

import com.huawei.raft.bean.etcdbean.EtcdMembers;
import com.huawei.raft.bean.etcdbean.EtcdNode;
import com.huawei.raft.bean.etcdbean.exception.EtcdException;

/**
 * database，偏对外的方法，需要校验后转换成底层调用
 *
 */
public interface AbstractTreeContentDAO {

    /**
     * query key
     *
     * @param kString k string
     * @return v
     */
    EtcdNode queryKey(String kString) throws EtcdException;

    /**
     * put
     *
     * @param kvString k v
     * @return v
     */
    EtcdNode appendKV(String kvString) throws EtcdException;

    /**
     * create in-order key under a dir
     *
     * @param kvString kv
     * @return v
     * @throws EtcdException exception
     */
    EtcdNode createOrderKey(String kvString) throws EtcdException;

    /**
     * delete key
     *
     * @param kString k
     * @return succeed
     */
    boolean delete(String kString) throws EtcdException;

    /**
     * query dir
     *
     * @param kString dir
     * @return dir node
     * @throws EtcdException exception
     */
    EtcdNode queryList(String kString) throws EtcdException;

    /**
     * query ttl's expire pair
     *
     * @return node holding the expired nodes
     * @throws EtcdException exception
     */
    EtcdNode queryListExpiration() throws EtcdException;

    /**
     * create dir
     *
     * @param kString dir
     * @return created dir node
     * @throws EtcdException exception
     */
    EtcdNode createDir(String kString) throws EtcdException;

    /**
     * delete dir
     *
     * @param kString dir
     * @return succeed
     * @throws EtcdException exception
     */
    boolean deleteDir(String kString) throws EtcdException;

    /**
     * delete dir
     *
     * @param kString dir
     * @param recursive recursive dir
     * @return succeed
     * @throws EtcdException exception
     */
    boolean deleteDir(String kString, boolean recursive) throws EtcdException;

    /**
     * 比较并替换
     *
     * @param kvString 键值字符串
     * @param prevExist whether the key must already exist
     * @return result
     * @throws EtcdException exception
     */
    EtcdNode compareAndSwap(String kvString, boolean prevExist) throws EtcdException;

    /**
     * member's list
     *
     * @return cluster members
     * @throws EtcdException exception
     */
    EtcdMembers listMembers() throws EtcdException;
}
