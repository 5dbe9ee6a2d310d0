package com.huawei.raft.client.interfaces;

import com.huawei.raft.bean.etcdbean.EtcdMembers;
import com.huawei.raft.bean.etcdbean.EtcdNode;
import com.huawei.raft.bean.etcdbean.EtcdResult;
import com.huawei.raft.bean.etcdbean.exception.EtcdException;

import java.io.Closeable;
import java.util.List;

/**
 * <p>外部使用的RaftClient</p>
 */
public interface IClient extends Closeable {
    /**
     * 获取版本号
     *
     * @return version
     */
    String version();

    /**
     * raft服务端提供对外查询结果
     *
     * @param key 数据写入的key
     * @return key/value
     * @throws EtcdException when query failed.
     */
    EtcdResult get(String key) throws EtcdException;

    /**
     * 监听key的变化，结果通过listeners回调
     *
     * @param key       watch的key
     * @param recursive 是否层级查询
     * @param listeners 超时或成功后的回调
     * @throws EtcdException while etcd 返回异常
     */
    void watch(String key, boolean recursive, WatchListener... listeners)
            throws EtcdException;

    /**
     * 新增或更新 key的值到value上
     *
     * @param key   数据写入的key
     * @param value 数据写入的value
     * @return key/value
     * @throws EtcdException while etcd 返回异常
     */
    EtcdResult set(String key, String value) throws EtcdException;

    /**
     * 新增或更新 key的值到value上
     *
     * @param key   数据写入的key
     * @param value 数据写入的value
     * @param ttl   超时时间，单位为s
     * @return key/value
     * @throws EtcdException while etcd 返回异常
     */
    EtcdResult set(String key, String value, Integer ttl)
            throws EtcdException;

    /**
     * 新增或更新 key的值到value上
     *
     * @param key      数据写入的key
     * @param value    数据写入的value
     * @param ttl      超时时间，单位为s
     * @param isUpdate 是否更新
     * @return key/value
     * @throws EtcdException while etcd 返回异常
     */
    EtcdResult set(String key, String value, Integer ttl, boolean isUpdate)
            throws EtcdException;

    /**
     * 在当前的节点目录下，创建一个有序的key，动态添加
     *
     * @param key   当前目录
     * @param value 设定value
     * @return 创建的有序的key
     * @throws EtcdException while etcd 返回异常
     */
    EtcdResult createOrderKey(String key, String value) throws EtcdException;

    /**
     * 在当前的节点目录下，创建一个有序的key，动态添加
     *
     * @param key   当前目录
     * @param value 设定value
     * @param ttl   节点有效期
     * @return 创建的有序的key
     * @throws EtcdException while etcd 返回异常
     */
    EtcdResult createOrderKey(String key, String value, Integer ttl) throws EtcdException;

    /**
     * 删除key
     *
     * @param key 要删除的key
     * @return 返回删除的key
     * @throws EtcdException while etcd 返回异常
     */
    EtcdResult delete(String key) throws EtcdException;

    /**
     * 返回当前的dir层级列表
     *
     * @param key dir层级
     * @return 当前dir后的列表信息
     * @throws EtcdException while etcd 返回异常
     */
    List<EtcdNode> listDir(String key)
            throws EtcdException;

    /**
     * 返回当前的dir层级列表
     *
     * @param key       dir层级
     * @param recursive 是否延续所有层级
     * @return 当前dir后的列表信息
     * @throws EtcdException while etcd 返回异常
     */
    List<EtcdNode> listDir(String key, boolean recursive)
            throws EtcdException;

    /**
     * 创建dir层级,这里创建的dir层级是可以一步步的往后加的。
     *
     * <pre>
     *     [
     *      /a/{b}/{c}/d
     *      /a/b/{c}/{d}
     *      当前若要创建/a/b/c/为dir层级
     *      若向后创建/a/b/c/d为key/value键值
     *      </pre>
     *
     * @param key dir层级
     * @return 最后返回创建的dir层级,如创建 /a/b/c/d ,最后返回值为 /a/b/c
     * @throws EtcdException while etcd 返回异常
     */
    EtcdResult createDir(String key)
            throws EtcdException;

    /**
     * 删除dir层级
     * <pre>
     *     [
     *      /a/{b}/{c}/d
     *      /a/b/{c}/{d}
     *      </pre>
     *
     * @param key dir层级
     * @return 最后返回删除的dir层级,如删除 /a/b/c/d ,最后返回值为 /a/b/c
     * @throws EtcdException while etcd 返回异常
     */
    EtcdResult deleteDir(String key)
            throws EtcdException;

    /**
     * 当不循环删除的时候，就是直接将当前的dir删除,若当前非空，则不进行删除。
     * 若循环删除，则将当前的recursive循环删除
     *
     * @param key       dir层级
     * @param recursive 是否递归删除,是是确定要删除当前dir所有的节点
     * @return 删除的节点
     * @throws EtcdException while etcd 返回异常
     */
    EtcdResult deleteDir(String key, boolean recursive)
            throws EtcdException;

    /**
     * 当原始值校验满足的时候，则进行对该value值的校正
     *
     * @param key    要校对的key
     * @param value  要校对的原始value
     * @param update 是否更新
     * @return 最终的结果 key/value
     * @throws EtcdException while etcd 返回异常
     */
    EtcdResult compareAndSwap(String key, String value, boolean update)
            throws EtcdException;

    /**
     * 列出集群当前的成员信息
     *
     * @return 存在的成员列表
     * @throws EtcdException while etcd 返回异常
     */
    EtcdMembers listMembers()
            throws EtcdException;

    /**
     * 获取当前的过期的key
     *
     * @return key/value 过期的值
     * @throws EtcdException while etcd 返回异常
     */
    List<EtcdNode> expireNodes()
            throws EtcdException;
}
