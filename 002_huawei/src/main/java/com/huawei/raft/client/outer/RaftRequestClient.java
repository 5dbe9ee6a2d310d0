package com.huawei.raft.client.outer;

import com.huawei.controller.dr.core.raft.bean.DataOperation;
import com.huawei.controller.dr.core.raft.bean.message.RaftRequest;
import com.huawei.raft.bean.etcdbean.EtcdMembers;
import com.huawei.raft.bean.etcdbean.EtcdNode;
import com.huawei.raft.bean.etcdbean.EtcdResult;
import com.huawei.raft.bean.etcdbean.exception.EtcdErrorCode;
import com.huawei.raft.bean.etcdbean.exception.EtcdException;
import com.huawei.raft.bean.message.response.RaftResponse;
import com.huawei.raft.client.GeneralQueryStrategy;
import com.huawei.raft.client.interfaces.AllNodeDownSelectPolicyRaft;
import com.huawei.raft.client.interfaces.IClient;
import com.huawei.raft.client.interfaces.WatchListener;
import com.huawei.raft.server.core.service.bean.DataEntry;
import com.huawei.raft.server.core.service.bean.WatchInfo;
import com.huawei.raft.utils.LoadInfoUtils;
import com.huawei.raft.utils.StringPureUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Raft client for etcd
 *
 */
public class RaftRequestClient extends AbstractRaftClient implements IClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(RaftRequestClient.class);

    /**
     * Every handler started by watch() is kept here so that close() can stop it. A handler is
     * added only after its startWatch() call returns without throwing.
     */
    private final List<RaftLoopWatchHandler> raftLoopWatchers = new LinkedList<>();

    /**
     * This timeout applies to every request except startWatch.
     */
    private static final int QUERY_TIMEOUT = 2000;

    /**
     * This timeout applies only to startWatch. It is ten times QUERY_TIMEOUT (20000 against 2000).
     */
    private static final int WATCH_TIMEOUT = 20000;

    /**
     * Builds the node list from the cluster config. Every node starts marked unhealthy (FALSE),
     * and idList follows the key iteration order of clusterInfos.
     */
    public RaftRequestClient() {
        clusterInfos = LoadInfoUtils.loadClusterInfo(clusterConfig);
        idList = new ArrayList<>(clusterInfos.keySet());
        clusterNum = clusterInfos.size();
        idList.forEach(id -> clusterHealth.put(id, Boolean.FALSE));
        outerPort = LoadInfoUtils.loadOuterPort(clusterConfig);
        // If every node is down, one node is picked at random. Otherwise the leader is preferred.
        allNodeDownSelectPolicyRaft = AllNodeDownSelectPolicyRaft.RANDOM_SELECT_ONE;
        generalQueryStrategy = GeneralQueryStrategy.LEADER_PREFER_STRATEGY;
        LOGGER.info("init cluster info complete for client.");
    }

    /**
     * stop all running watch handlers
     */
    @Override
    public void close() throws IOException {
        for (RaftLoopWatchHandler raftLoopWatchHandler : raftLoopWatchers) {
            raftLoopWatchHandler.stopWatch();
        }
    }

    /**
     * return the version of etcd
     */
    @Override
    public String version() {
        // The version string is fixed. If no server can be reached, an empty string is returned,
        // not null.
        if (tryConnect()) {
            return "1.1";
        }
        return "";
    }

    /**
     * A server counts as reachable if the probe key is found or reported as KEY_NOT_FOUND. Either
     * way a server answered. Any other EtcdException means the server is not reachable.
     */
    protected Boolean tryConnect() {
        try {
            get("/healthAimed");
            return true;
        } catch (EtcdException e) {
            return e.getErrorCode() == EtcdErrorCode.KEY_NOT_FOUND;
        }
    }

    /**
     * set key
     *
     * @param key key
     * @param val value
     * @throws EtcdException etcdexception
     */
    @Override
    public EtcdResult set(String key, String val, Integer ttl) throws EtcdException {
        // Writes send key, value and ttl together as one JSON DataEntry. Reads and deletes send
        // the bare key instead.
        final RaftRequest raftRequest =
                new RaftRequest(StringPureUtils.toJsonString(new DataEntry(key, val, ttl)), DataOperation.ADD);
        return queryEtcdResult(raftRequest);
    }

    /**
     * set key(permission)
     *
     * @param key key
     * @param val value
     * @param perm permission
     * @return EtcdResult
     * @throws EtcdException etcdexception
     */
    @Override
    public EtcdResult set(String key, String val, Integer ttl, boolean perm) throws EtcdException {
        // This overload sends DataOperation.PERM with the flags false and true, where the other
        // set methods send ADD.
        final RaftRequest raftRequest =
                new RaftRequest(StringPureUtils.toJsonString(new DataEntry(key, val, ttl)), DataOperation.PERM,
                        false, true);
        return queryEtcdResult(raftRequest);
    }

    /**
     * set key
     *
     * @param key key
     * @param val value
     * @return EtcdResult
     * @throws EtcdException etcdexception
     */
    @Override
    public EtcdResult set(String key, String val) throws EtcdException {
        final RaftRequest raftRequest =
                new RaftRequest(StringPureUtils.toJsonString(new DataEntry(key, val)), DataOperation.ADD);
        return queryEtcdResult(raftRequest);
    }

    /**
     * get
     *
     * @param key key
     * @return EtcdResult
     * @throws EtcdException etcdexception
     */
    @Override
    public EtcdResult get(String key) throws EtcdException {
        // The key is sent as plain content and is not wrapped in a DataEntry.
        final RaftRequest raftRequest = new RaftRequest(key, DataOperation.GET);
        return queryEtcdResult(raftRequest);
    }

    /**
     * createOrderKey
     *
     * @param key key
     * @param value value
     * @return EtcdResult
     * @throws EtcdException etcdexception
     */
    @Override
    public EtcdResult createOrderKey(String key, String value) throws EtcdException {
        final RaftRequest raftRequest = new RaftRequest(StringPureUtils.toJsonString(new DataEntry(key, value)),
                DataOperation.CREATE_ORDER_KEY);
        return queryEtcdResult(raftRequest);
    }

    /**
     * createOrderKey
     *
     * @param key key
     * @param value value
     * @param ttl ttl
     * @return EtcdResult
     * @throws EtcdException etcdexception
     */
    @Override
    public EtcdResult createOrderKey(String key, String value, Integer ttl) throws EtcdException {
        final RaftRequest raftRequest = new RaftRequest(StringPureUtils.toJsonString(new DataEntry(key, value, ttl)),
                DataOperation.CREATE_ORDER_KEY);
        return queryEtcdResult(raftRequest);
    }

    /**
     * delete
     *
     * @param key key
     * @return EtcdResult
     * @throws EtcdException etcdexception
     */
    @Override
    public EtcdResult delete(String key) throws EtcdException {
        final RaftRequest raftRequest = new RaftRequest(key, DataOperation.DELETE);
        return queryEtcdResult(raftRequest);
    }

    /**
     * listDir
     *
     * @param key key
     * @return List<EtcdNode>
     * @throws EtcdException etcdexception
     */
    @Override
    public List<EtcdNode> listDir(String key) throws EtcdException {
        final RaftRequest raftRequest = new RaftRequest(key, DataOperation.LIST);
        // Only the child nodes of the returned node are returned to the caller.
        return queryEtcdResult(raftRequest).getNode().getNodes();
    }

    /**
     * listDir
     *
     * @param key key
     * @param recursive recursive
     * @return List<EtcdNode>
     * @throws EtcdException etcdexception
     */
    @Override
    public List<EtcdNode> listDir(String key, boolean recursive) throws EtcdException {
        final RaftRequest raftRequest = new RaftRequest(key, DataOperation.LIST, recursive);
        return queryEtcdResult(raftRequest).getNode().getNodes();
    }

    /**
     * createDir
     *
     * @param dir dir
     * @return EtcdResult
     * @throws EtcdException etcdexception
     */
    @Override
    public EtcdResult createDir(String dir) throws EtcdException {
        final RaftRequest raftRequest = new RaftRequest(dir, DataOperation.CREATE_DIR);
        return queryEtcdResult(raftRequest);
    }

    /**
     * deleteDir
     *
     * @param dir dir
     * @return EtcdResult
     * @throws EtcdException etcdexception
     */
    @Override
    public EtcdResult deleteDir(String dir) throws EtcdException {
        final RaftRequest raftRequest = new RaftRequest(dir, DataOperation.DELETE_DIR);
        return queryEtcdResult(raftRequest);
    }

    /**
     * deleteDir
     *
     * @param dir dir
     * @return EtcdResult
     * @throws EtcdException etcdexception
     */
    @Override
    public EtcdResult deleteDir(String dir, boolean recursive) throws EtcdException {
        final RaftRequest raftRequest =
                new RaftRequest(dir, DataOperation.DELETE_DIR, recursive);
        return queryEtcdResult(raftRequest);
    }

    /**
     * compareAndSwap
     *
     * @param key key
     * @param value value
     * @return EtcdResult
     * @throws EtcdException etcdexception
     */
    @Override
    public EtcdResult compareAndSwap(String key, String value, boolean prevExist) throws EtcdException {
        // prevExist is passed through as the request flag, and key and value travel as a JSON
        // DataEntry.
        final RaftRequest raftRequest = new RaftRequest(StringPureUtils.toJsonString(new DataEntry(key, value)),
                DataOperation.COMPARE_AND_SWAP, prevExist);
        return queryEtcdResult(raftRequest);
    }

    /**
     * listMembers
     *
     * @return EtcdMembers
     * @throws EtcdException etcdexception
     */
    @Override
    public EtcdMembers listMembers() throws EtcdException {
        final RaftRequest raftRequest = new RaftRequest(DataOperation.ETCD_MEMBERS);
        return queryEtcdMembers(raftRequest);
    }

    /**
     * get the expire nodes
     *
     * @return expire nodes
     * @throws EtcdException etcdexception
     */
    @Override
    public List<EtcdNode> expireNodes() throws EtcdException {
        final RaftRequest raftRequest = new RaftRequest(DataOperation.LIST_EXPIRATION);
        return queryEtcdResult(raftRequest).getNode().getNodes();
    }

    /**
     * watch
     *
     * @param key key
     * @param listeners listenerList
     * @throws EtcdException etcdexception
     */
    @Override
    public void watch(String key, boolean recursive, WatchListener... listeners) throws EtcdException {
        // A null or empty listener list is rejected before any request is sent.
        if (listeners == null || listeners.length == 0) {
            throw new EtcdException("listeners is empty.");
        }
        // The result is discarded. The call is there so that a failing listing throws before any
        // handler is created or registered.
        listDir(key);
        final WatchInfo watchInfo = new WatchInfo(key, recursive);
        final RaftLoopWatchHandler raftLoopWatchHandler = new RaftLoopWatchHandler(this, watchInfo,
                Arrays.asList(listeners));
        raftLoopWatchHandler.startWatch();
        raftLoopWatchers.add(raftLoopWatchHandler);
    }

    /**
     * Sends the WatchInfo as JSON and waits up to WATCH_TIMEOUT instead of QUERY_TIMEOUT.
     */
    public EtcdResult startWatch(WatchInfo watchInfo) throws EtcdException {
        final RaftRequest raftRequest =
                new RaftRequest(StringPureUtils.toJsonString(watchInfo), DataOperation.START_WATCH);
        return queryEtcdResult(raftRequest, WATCH_TIMEOUT);
    }

    private EtcdResult queryEtcdResult(RaftRequest raftRequest) throws EtcdException {
        return queryEtcdResult(raftRequest, QUERY_TIMEOUT);
    }

    /**
     * A result is returned only when the response is synced. Otherwise the exception carried in
     * the response is thrown to the caller.
     */
    private EtcdResult queryEtcdResult(RaftRequest raftRequest, int timeout) throws EtcdException {
        LOGGER.info("start to send query [{}]: [{}]", raftRequest.getOperation(), raftRequest.getContent());
        // select a remote server based on the client query strategy
        RaftResponse outerResponse = queryByStrategy(raftRequest, timeout);
        // query and resolve the response results
        if (outerResponse.getIsSynced()) {
            return outerResponse.getEtcdResult();
        } else {
            throw outerResponse.getEtcdException();
        }
    }

    /**
     * Follows the same synced-or-throw rule as queryEtcdResult, always with QUERY_TIMEOUT.
     */
    private EtcdMembers queryEtcdMembers(RaftRequest raftRequest) throws EtcdException {
        // select a remote server based on the client query strategy
        RaftResponse outerResponse = queryByStrategy(raftRequest, QUERY_TIMEOUT);
        // query and resolve the response results
        if (outerResponse.getIsSynced()) {
            return outerResponse.getEtcdMembers();
        } else {
            throw outerResponse.getEtcdException();
        }
    }

}
