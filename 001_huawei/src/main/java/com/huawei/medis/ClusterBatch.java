/*
 * Queues Redis commands on one Jedis pipeline per master of a Redis Cluster, flushes them
 * together, and hands the caller the pipeline Response for each command. At construction, the
 * CLUSTER SLOTS reply of one seed node builds a map from slot to pipeline. Each command method
 * hashes its key (or its script text, or its key list) to a slot, picks that master's pipeline,
 * queues the command and records the Response three ways: in call order, per key, and in a list of
 * commands since the last flush. When the queued count reaches 256 times the number of masters, a
 * flush runs every pipeline's sync in parallel. It then replays any command answered with ASK or
 * MOVED on the named node through a JedisSlotBasedConnectionHandler, and a MOVED reply also
 * schedules a background rebuild of the slot map. Callers end each batch with sync,
 * syncAndReturnAll or syncAndReturn, which clear the records; after more than 300000 commands
 * without one, further commands throw.
 */
package com.huawei.medis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import redis.clients.jedis.BitPosParams;
import redis.clients.jedis.BuilderFactory;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisSlotBasedConnectionHandler;
import redis.clients.jedis.ListPosition;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;
import redis.clients.jedis.SortingParams;
import redis.clients.jedis.Tuple;
import redis.clients.jedis.exceptions.JedisAskDataException;
import redis.clients.jedis.exceptions.JedisDataException;
import redis.clients.jedis.exceptions.JedisMovedDataException;
import redis.clients.jedis.params.SetParams;
import redis.clients.jedis.util.JedisClusterCRC16;

/**
 * Implements Batch. Per-batch records live in plain ArrayList and HashMap fields, while the
 * pipeline maps are ConcurrentHashMaps, because the rebuild thread run by SlotUpdater rewrites
 * them while callers may be queuing commands.
 */
public class ClusterBatch implements Batch {
    
    /**
     * One invoker per result type, shared by all instances. Each command method picks the invoker
     * that matches its Response type and passes it the connection handler, the redirect limit and
     * an operation that repeats the command on a plain Jedis. The returned object becomes the
     * request's requestType, which runWithRetries executes to replay a redirected command.
     */
    private static final JedisClusterInvoker<String> TYPE_STRING_INVOKER = new JedisClusterInvoker<String>();
    private static final JedisClusterInvoker<Object> TYPE_OBJECT_INVOKER = new JedisClusterInvoker<Object>();
    private static final JedisClusterInvoker<byte[]> TYPE_BYTE_ARR_INVOKER = new JedisClusterInvoker<byte[]>();
    private static final JedisClusterInvoker<Map<String, String>> TYPE_MAP_STRING_INVOKER = new JedisClusterInvoker<Map<String, String>>();
    private static final JedisClusterInvoker<Set<String>> TYPE_SET_STRING_INVOKER = new JedisClusterInvoker<Set<String>>();
    private static final JedisClusterInvoker<Set<Tuple>> TYPE_SET_TUPLE_INVOKER = new JedisClusterInvoker<Set<Tuple>>();
    private static final JedisClusterInvoker<List<String>> TYPE_LIST_STRING_INVOKER = new JedisClusterInvoker<List<String>>();
    private static final JedisClusterInvoker<Boolean> TYPE_BOOLEAN_INVOKER = new JedisClusterInvoker<Boolean>();
    private static final JedisClusterInvoker<Double> TYPE_DOUBLE_INVOKER = new JedisClusterInvoker<Double>();
    private static final JedisClusterInvoker<Long> TYPE_LONG_INVOKER = new JedisClusterInvoker<Long>();
    
    /**
     * Flush quota per master. parseAndBuild multiplies it by the master count: with 3 masters,
     * maxRequestCountBeforeDosync becomes 768 queued commands between automatic flushes.
     */
    private static final long MAX_REQUEST_COUNT_PER_PIPELINE = 256;
    /**
     * Starts at 256, as if there were one master. Every parseAndBuild that completes resets it,
     * including background rebuilds, so the threshold follows the current master count.
     */
    private AtomicLong maxRequestCountBeforeDosync = new AtomicLong(MAX_REQUEST_COUNT_PER_PIPELINE);
    /**
     * Cap on commands between two calls of sync, syncAndReturnAll or syncAndReturn. allResponse
     * and responsesMap keep every Response until cleanRecord, so this bounds how many they can
     * hold; checkAndSync throws once the count passes it.
     */
    private static final long MAX_REQUEST_COUNT_BEFORE_CALL_SYNC = 300000;
    private static final int DEFAULT_BATCH_TIMEOUT = 300000;
    /**
     * Counts commands since the last automatic flush. checkAndSync zeroes it after its doSync, and
     * so does cleanRecord. close reads it to decide whether a final sync runs.
     */
    private AtomicLong requestCountBeforeDosync = new AtomicLong(0);
    /**
     * Counts commands since the last cleanRecord, that is since the caller last ended a batch.
     * Automatic flushes leave it unchanged, so it keeps growing across them.
     */
    private AtomicLong totalRequestCountBeforeCallSync = new AtomicLong(0);
    /**
     * Seed nodes passed to the constructor. Each build of the slot map walks them in the set's
     * iteration order until one answers.
     */
    private Set<HostAndPort> hosts;
    /**
     * Slot number to the pipeline of the master that owned the slot in the last CLUSTER SLOTS
     * reply; many slots share one Pipeline object. parseAndBuild only puts entries, so a rebuild
     * overwrites slots in place.
     */
    private ConcurrentHashMap<Integer, Pipeline> slot2PipelineMap;
    /**
     * The Jedis connection behind each pipeline, under the same "host:port" key as
     * allPipelinesMap. parseAndBuild closes departed masters through this map, and close closes
     * all of them.
     */
    private ConcurrentHashMap<String, Jedis> allJedisMap;
    /**
     * One pipeline per master, keyed "host:port". Its size is the master count used for the flush
     * threshold and, at construction, for the size of the sync pool.
     */
    private ConcurrentHashMap<String, Pipeline> allPipelinesMap;
    /**
     * Executor that runs SlotUpdater on its own thread. Its configuration in initClusterMedis
     * decides how repeated rebuild requests are dropped.
     */
    private ThreadPoolExecutor rebuildExecutor;
    /**
     * The single SlotUpdater, which holds the password. sendToRebuild hands the same instance to
     * rebuildExecutor each time.
     */
    private Runnable slotUpdater;
    /**
     * One Syncer per pipeline, under the pipeline's "host:port" key. doSync submits every value in
     * this map, so a master removed here is no longer flushed.
     */
    private ConcurrentHashMap<String, Syncer> syncersMap;
    private ThreadPoolExecutor syncExecutor;
    /**
     * Futures of the current doSync round. The list is reused, so it is cleared at the start of
     * each round and used only to wait for every Syncer to finish.
     */
    private List<Future<?>> syncFutureList;
    /**
     * Every Response since the last cleanRecord, in the order the commands were queued.
     * syncAndReturnAll returns it, and runWithRetries swaps a redirected entry for its replayed
     * result at the same index.
     */
    private List<Response<?>> allResponse;
    /**
     * Latest Response per record key since the last cleanRecord: the command's key, or the script
     * or SHA text for eval and evalsha. A later command on the same key replaces the earlier
     * entry, so syncAndReturn sees only the last one.
     */
    private Map<String, Response<?>> responsesMap;
    /**
     * Responses queued since the last doSync, parallel to tmpRequestList: entry i of each belongs
     * to the same command. This is always the tail of allResponse, which lets runWithRetries turn
     * i into an allResponse index.
     */
    private ArrayList<Response<?>> tmpResponseList;
    /**
     * Request objects parallel to tmpResponseList. Each carries the replay operation that doSync
     * needs when its Response turns out to hold a redirect.
     */
    private ArrayList<Request<?>> tmpRequestList;
    /**
     * Cluster connection source with its own slot cache, separate from slot2PipelineMap. doSync
     * gets redirect targets from it and renews its cache on MOVED, and every invoker receives it.
     */
    private JedisSlotBasedConnectionHandler connectionHandler;
    /**
     * Redirect limit passed to every invoker together with connectionHandler.
     */
    private final int maxRedirections = 5;
    
    private static final Logger logger = LogManager.getLogger(ClusterBatch.class);
    
    /**
     * Builds the pipelines first, then the connection handler. If no seed answers, the
     * BatchException is wrapped in an IllegalStateException and no handler is created. timeout
     * only configures the handler; the pipeline connections are plain Jedis objects created in
     * makeJedis.
     */
    public ClusterBatch(Set<HostAndPort> nodes,
        GenericObjectPoolConfig<Jedis> poolConfig,
        int timeout,
        String pwd) {
        try {
            initClusterMedis(nodes, pwd);
        } catch (BatchException e1) {

        	logger.error("BatchException " + e1);
        	throw new IllegalStateException(e1.getMessage(), e1);
        }
        // poolConfig and timeout reach only these pooled connections, used for redirect replays.
        // The pipelines use makeJedis connections authenticated with the same pwd.
        connectionHandler = new JedisSlotBasedConnectionHandler(nodes,
                poolConfig, timeout, timeout, pwd);
    }
    
    // Jedis has no SetParams(nxxx, expx, time) constructor: build the same parameters
    private static SetParams setParams(String nxxx, String expx, long time) {
        // Condition first, then expiry, with case-insensitive matching. For example, ("nx", "px",
        // 1500) gives NX with a 1500 ms expiry.
        SetParams params = setParams(nxxx);
        // An expx other than EX or PX, including null, adds no expiry, and time is then ignored.
        if ("EX".equalsIgnoreCase(expx)) {
            params.ex(time);
        } else if ("PX".equalsIgnoreCase(expx)) {
            params.px(time);
        }
        return params;
    }

    /**
     * NX or XX in any letter case selects the matching condition. Null or any other text leaves a
     * plain SetParams with no condition, so the SET writes unconditionally.
     */
    private static SetParams setParams(String nxxx) {
        SetParams params = new SetParams();
        if ("NX".equalsIgnoreCase(nxxx)) {
            params.nx();
        } else if ("XX".equalsIgnoreCase(nxxx)) {
            params.xx();
        }
        return params;
    }

    /**
     * Allocates every shared collection before buildSlot2Pipeline runs, because parseAndBuild
     * fills allPipelinesMap, allJedisMap and syncersMap. The sync pool is then sized from the
     * master count found: that many threads, a queue of the same size and CallerRunsPolicy, so up
     * to twice that many Syncers can run or wait, and any beyond that run on the thread calling
     * doSync. A master count of zero would make ArrayBlockingQueue and ThreadPoolExecutor throw
     * IllegalArgumentException.
     */
    private void initClusterMedis(Set<HostAndPort> nodes, String pwd)
        throws BatchException {
        // A null or empty seed set fails here, before any connection is attempted.
        if (null == nodes || nodes.size() <= 0) {
        	throw new BatchException("no input HostAndPort");
        }
        
        this.hosts = nodes;
        this.slot2PipelineMap = new ConcurrentHashMap<Integer, Pipeline>();
        this.allJedisMap = new ConcurrentHashMap<String, Jedis>();
        this.allPipelinesMap = new ConcurrentHashMap<String, Pipeline>();
        this.syncersMap = new ConcurrentHashMap<String, Syncer>();
        this.syncFutureList = new ArrayList<Future<?>>();
        this.allResponse = new ArrayList<Response<?>>();
        this.tmpResponseList = new ArrayList<Response<?>>();
        this.tmpRequestList = new ArrayList<Request<?>>();
        this.responsesMap = new HashMap<String, Response<?>>();
        // build slot to pipeline cache when instance init
        this.buildSlot2Pipeline(pwd);
        // excute future max will be all server's master nodes' count
        this.syncExecutor = new ThreadPoolExecutor(allPipelinesMap.size(),
                allPipelinesMap.size(),
                0,
                TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<Runnable>(allPipelinesMap.size()),
                new ThreadPoolExecutor.CallerRunsPolicy());
        this.slotUpdater = new SlotUpdater(pwd);
        // One thread, a one-slot queue and DiscardPolicy. While a rebuild runs, at most one more
        // can wait, and further sendToRebuild calls are dropped without error, so a burst of
        // failures adds at most one extra rebuild.
        this.rebuildExecutor = new ThreadPoolExecutor(1,
                1,
                0,
                TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<Runnable>(1),
                new ThreadPoolExecutor.DiscardPolicy());
    }
    
    /**
     * Creates a Jedis for host and port and, when a password is given, authenticates, which opens
     * the connection. Any failure during auth is logged and reported as null. With a null password
     * no connection is opened here, so connection errors only show up when the Jedis is first
     * used.
     */
    private Jedis makeJedis(String host, int port, String pwd) {
        Jedis jedis = new Jedis(host, port);
        try {
            if (pwd != null) {
                jedis.auth(pwd);
            }
        } catch (Exception e) {
            logger.warn("makeJedis : host " + jedis.getClient().getHost() + " and port " + jedis.getClient().getPort() + " " + e);
            return null;
        }
        return jedis;
    }
    
    /**
     * Asks the seeds one at a time for CLUSTER SLOTS and stops at the first whose reply
     * parseAndBuild accepts. A seed whose auth fails gives a null Jedis, so clusterSlots throws
     * NullPointerException; the catch logs it like any other failure and the loop moves on to the
     * next seed. The probe connection is closed whenever it exists, because the pipelines open
     * their own connections. Runs from initClusterMedis and, later, from SlotUpdater on the
     * rebuild thread.
     */
    @SuppressWarnings("unchecked")
    private void buildSlot2Pipeline(String pwd) throws BatchException {
        boolean buildSuccess = false;
        Iterator<HostAndPort> iter = this.hosts.iterator();
        while (iter.hasNext()) {
            HostAndPort node = iter.next();
            Jedis jedis = makeJedis(node.getHost(), node.getPort(), pwd);
            try {
                List<Object> resultList = jedis.clusterSlots();
                parseAndBuild(resultList, pwd, node.getHost());
                buildSuccess = true;
            } catch (Exception e) {
                logger.error(node + " BatchException");
            } finally {
                if (jedis != null) {
                    jedis.close();
                }
            }
            // buildSuccess is set only after parseAndBuild returns, so a seed that throws at any
            // step leaves the loop running.
            if (buildSuccess) {
                break;
            }
        }
        
        // Reached only when every seed failed. From SlotUpdater this exception is only logged.
        if (!buildSuccess) {
            throw new BatchException("build fail! may be redis server is not ok!");
        }
    }
    
    /**
     * Each reply entry is [first slot, last slot, [master host bytes, master port, ...],
     * replicas...]; only the master part is read, so commands always go to masters. A master that
     * already has a pipeline keeps it. A new master gets a connection from makeJedis, a pipeline
     * and a Syncer. Masters missing from this reply are removed and their connections closed.
     * Example: an entry [0, 5460, [h, 7000]] maps slots 0 through 5460 to the pipeline keyed
     * "h:7000".
     */
    private void parseAndBuild(List<Object> resultList, String pwd, String host) {
        // Snapshot of the keys present before this reply. After removing the keys seen again, what
        // remains is the set of departed masters.
        Set<String> oldPipelines = new HashSet<String>(allPipelinesMap.keySet());
        Set<String> inUsedOldPipelines = new HashSet<String>();
        for (Object object : resultList) {
            @SuppressWarnings("unchecked")
            List<Object> slotRangeInfoList = (List<Object>) object;
            Long slotMinLong = (Long) slotRangeInfoList.get(0);
            Long slotmaxLong = (Long) slotRangeInfoList.get(1);
            int slotMin = slotMinLong.intValue();
            int slotMax = slotmaxLong.intValue();
            @SuppressWarnings("unchecked")
            List<Object> masterInfo = (List<Object>) slotRangeInfoList.get(2);
            // The host arrives as raw bytes, and getIPStr turns each byte into one character.
            byte[] hostByteArr = (byte[]) masterInfo.get(0);
            String masterHost = getIPStr(hostByteArr);
            Long portLong = (Long) masterInfo.get(1);
            int masterPort = portLong.intValue();
            // The "host:port" string is the shared key of allPipelinesMap, allJedisMap and
            // syncersMap, so the three maps stay in step.
            String pipelineKey = masterHost + ":" + masterPort;
            
            Pipeline pipeline = null;
            if (this.allPipelinesMap.containsKey(pipelineKey)) {
                pipeline = this.allPipelinesMap.get(pipelineKey);
                // Marks a kept pipeline so the cleanup below does not close it.
                inUsedOldPipelines.add(pipelineKey);
            } else {
                Jedis jedis = makeJedis(masterHost, masterPort, pwd);
                // If makeJedis fails for the advertised host, the same port on the seed host that
                // answered this reply is tried.
                if (jedis == null) {
                    jedis = makeJedis(host, masterPort, pwd);
                }
                // Each new master gets exactly one Pipeline, stored under its key in all three
                // maps, so doSync, close and later rebuilds find the same objects.
                pipeline = jedis.pipelined();
                this.allJedisMap.put(pipelineKey, jedis);
                this.allPipelinesMap.put(pipelineKey, pipeline);
                Syncer syncer = new Syncer(pipeline);
                this.syncersMap.put(pipelineKey, syncer);
            }
            
            // Points every slot of the inclusive range at this pipeline; for example, 0 through
            // 5460 writes 5461 entries.
            for (Integer slot = slotMin; slot <= slotMax; slot++) {
                this.slot2PipelineMap.put(slot, pipeline);
            }
        }
        
        // Departed masters lose their pipeline and Syncer, and allJedisMap.remove returns their
        // Jedis so it can be closed.
        oldPipelines.removeAll(inUsedOldPipelines);
        for (String key : oldPipelines) {
            this.allPipelinesMap.remove(key);
            this.syncersMap.remove(key);
            this.allJedisMap.remove(key).close();
        }
        // MAX_REQUEST_COUNT_PER_PIPELINE * all servers' master node count
        this.maxRequestCountBeforeDosync.set(MAX_REQUEST_COUNT_PER_PIPELINE
                * this.allPipelinesMap.size());
    }
    
    /**
     * Widens each byte to a char with a plain cast, without a charset. ASCII bytes map to the same
     * characters, so the bytes of "abc" give back "abc". Bytes of 0x80 and above are negative and
     * become characters from U+FF80 upward. An empty array gives an empty string.
     */
    public static String getIPStr(byte[] byteArr) {
        int len = byteArr.length;
        char[] charArr = new char[len];
        for (int i = 0; i < len; i++) {
            charArr[i] = (char) byteArr[i];
        }
        return String.valueOf(charArr);
    }
    
    /**
     * Hashes the key with JedisClusterCRC16 to a slot from 0 to 16383 and returns the pipeline
     * recorded for that slot. When the key has a {} hash tag, only the tag is hashed, so "{u}a"
     * and "{u}b" share a slot. An unmapped slot throws BatchException. Callers make this call
     * outside their try block, so that case schedules no rebuild.
     */
    private Pipeline getPipeline(String key) throws BatchException {
        int slot = JedisClusterCRC16.getSlot(key);
        Pipeline pipeline = this.slot2PipelineMap.get(slot);
        if (null == pipeline) {
            logger.error("getPipeline : cat not get pipeline");
            throw new BatchException("cat not get pipeline");
        }
        return pipeline;
    }
    
    /**
     * Routes a multi-key command by requiring the first keyCount keys to hash to the slot of
     * keys[0]; the check runs only when more than one key is passed. Example: keyCount 2 with
     * {"{u}x", "{u}y"} passes, while keys without a shared tag usually land in different slots and
     * throw BatchException. With keyCount 0 and some keys, the slot of keys[0] is still used. A
     * null or empty array throws BatchException.
     */
    private Pipeline getPipeline(int keyCount, String... keys)
        throws BatchException {
        if (keys != null && keys.length != 0) {
            
            int slot = 0;
            slot = JedisClusterCRC16.getSlot(keys[0]);
            if (keys.length > 1) {
                for (int i = 1; i < keyCount; ++i) {
                    int nextSlot = JedisClusterCRC16.getSlot(keys[i]);
                    if (slot != nextSlot) {
                        logger.error("getPipeline : No way to dispatch this commands to Redis Cluster"
                                + "because keys have different slots");
                        throw new BatchException(
                                "No way to dispatch this commands to Redis Cluster"
                                        + "because keys have different slots");
                    }
                }
            }
            
            // The same lookup as the single-key overload, applied to the slot checked above.
            Pipeline pipeline = this.slot2PipelineMap.get(slot);
            if (null == pipeline) {
                throw new BatchException("cat not get pipeline");
            }
            return pipeline;
        } else {
            throw new BatchException(
                    "No way to dispatch this command to Redis Cluster.");
        }
    }
    
    /**
     * Runnable that sendToRebuild hands to rebuildExecutor. It reruns buildSlot2Pipeline with the
     * constructor's password on the rebuild thread, so the slot map, the pipelines and the flush
     * threshold can change while other threads queue commands. Failures are only logged.
     */
    private class SlotUpdater implements Runnable {
        
        private String pwd;
        
        public SlotUpdater(String pwd) {
            this.pwd = pwd;
        }
        
        @Override
        public void run() {
            try {
                buildSlot2Pipeline(pwd);
            } catch (Exception e) {
            	logger.error("BatchException " + e);
            }
        }
        
    }
    
    // schedule an asynchronous rebuild of the slot to pipeline cache
    private void sendToRebuild() {
        // Returns at once. The rebuild runs later, so commands queued right after this still use
        // the current slot map.
        this.rebuildExecutor.execute(slotUpdater);
    }
    
    /**
     * Flushes one master's pipeline: pipeline.sync sends the buffered commands and reads their
     * replies into the pipeline's Responses. Any exception is logged here and never reaches
     * doSync, whose Future.get then returns normally.
     */
    private static class Syncer implements Runnable {
        
        private Pipeline pipeline;
        
        public Syncer(Pipeline pipeline) {
            this.pipeline = pipeline;
        }
        
        @Override
        public void run() {
            try {
                this.pipeline.sync();
            } catch (Exception e) {
            	logger.error("BatchException " + e);
            }
        }
    }
    
    /**
     * Every command method calls this before queuing its command, so the flush happens ahead of
     * the command that reaches the threshold. Example with 3 masters: the 768th call sees
     * currentCount 768 ≥ 768, flushes the commands already queued and resets the count, and the
     * new command goes into emptied pipelines. The total check comes first: the 300001st call
     * since the last cleanRecord throws, and so does every later call until cleanRecord, because
     * the counter keeps rising.
     */
    private void checkAndSync() throws BatchException {
        long currentCount = this.requestCountBeforeDosync.incrementAndGet();
        long totalRequestCountLong = this.totalRequestCountBeforeCallSync.incrementAndGet();
        if (totalRequestCountLong > MAX_REQUEST_COUNT_BEFORE_CALL_SYNC) {
            throw new BatchException("Call sync/syncAndReturnAll/syncAndReturn 1 time at least"
                    + " among every " + MAX_REQUEST_COUNT_BEFORE_CALL_SYNC
                    + " pipeline operations to avoid OOM!");
        }
        if (currentCount >= maxRequestCountBeforeDosync.get()) {
            doSync();
            this.requestCountBeforeDosync.set(0L);
        }
    }
    
    /**
     * Replays one redirected command synchronously on the given connection and stores the result
     * where the failed Response was. tmpResponseList is the tail of allResponse, so an index i in
     * it maps to allResponse.size() - tmpResponseList.size() + i. For example, 10 responses, 4
     * since the last flush and index 1 give position 7. An exception from the replay propagates
     * out of doSync.
     */
    private void runWithRetries(
        Jedis connection,
        Request<?> request,
        int index,
        Throwable cause) {
        
        @SuppressWarnings("unchecked")
        Object data = request.requestType.execute(connection);
        int allIndex = this.allResponse.size() - this.tmpResponseList.size()
                + index;
        // the redirected response is already built with the redirect error: the retried result goes in a new one
        Response<Object> retried = new Response<Object>(BuilderFactory.OBJECT);
        retried.set(data);
        // List.set returns the replaced Response, which is the redirected one that
        // responsesMap.replace must match.
        Response<?> redirected = this.allResponse.set(allIndex, retried);
        // replace with an expected value swaps the entry only while the key still maps to the
        // redirected Response. If a later command on the same key took the entry, that later
        // Response stays.
        this.responsesMap.replace(request.getKey(), redirected, retried);
    }
    
    /**
     * Flushes every master in parallel and waits for all of them. It then walks the responses
     * queued since the last doSync: a reply holding ASK or MOVED has its command replayed on the
     * node named in the error, and other error replies stay in place for the caller. Interruption
     * and execution failures while waiting are only logged. The temporary lists are cleared only
     * after the loop completes; an exception from a replay leaves them filled.
     */
    private void doSync() {
        // syncFutureList is reused across rounds, so it is emptied before this round's futures are
        // added.
        this.syncFutureList.clear();
        Collection<Syncer> syncers = this.syncersMap.values();
        for (Syncer syncer : syncers) {
            // With more Syncers than threads plus queue slots, CallerRunsPolicy runs the extra
            // ones on this thread before submit returns.
            Future<?> future = syncExecutor.submit(syncer);
            syncFutureList.add(future);
        }
        
        // Waiting on every Future means each pipeline's replies are in its Responses before any of
        // them is read below.
        for (Future<?> future : syncFutureList) {
            try {
                future.get();
            } catch (InterruptedException e) {
            	logger.error("InterruptedException " + e);
            } catch (ExecutionException e) {
        		logger.error("ExecutionException " + e);
            }
        }
        
        // With no commands since the last flush, there are no redirects to check.
        if (null == this.tmpResponseList || this.tmpResponseList.isEmpty()) {
            return;
        }
        
        // re-try which response is redirect type
        for (int i = 0; i < this.tmpResponseList.size(); i++) {
            Request<?> request = this.tmpRequestList.get(i);
            
            try {
                // Response.get rethrows an error reply as JedisDataException. The ASK and MOVED
                // subclasses carry the target node. Any other data error matches neither branch
                // and stays in allResponse for syncAndReturnAll to report.
                this.tmpResponseList.get(i).get();
            } catch (JedisDataException jre) {
                Jedis connection = null;
                try {
                    // ASK: the slot is being moved. ASKING is sent on the target connection just
                    // before the replay so that node accepts this one command, and neither slot
                    // map changes.
                    if (jre instanceof JedisAskDataException) {
                        
                        JedisAskDataException jask = (JedisAskDataException) jre;
                        
                        HostAndPort targetNode = jask.getTargetNode();
                        
                        connection = this.connectionHandler.getConnectionFromNode(targetNode);
                        connection.asking();
                        
                        runWithRetries(connection, request, i, jre);
                        
 
                    } else if (jre instanceof JedisMovedDataException) {
                        
                        // MOVED: the slot has moved for good. The handler's own slot cache is
                        // renewed first, the command is replayed on the named node, and
                        // sendToRebuild then schedules the same refresh for slot2PipelineMap so
                        // later commands reach the new owner.
                        this.connectionHandler.renewSlotCache();

                        
                        JedisMovedDataException moved = (JedisMovedDataException) jre;
                        
                        HostAndPort targetNode = moved.getTargetNode();
                        
                        connection = this.connectionHandler.getConnectionFromNode(targetNode);
                        
                        runWithRetries(connection, request, i, jre);
                        
                        sendToRebuild();
                    } 
                } finally {
                    // Handler connections come from its pools; close in this finally returns them
                    // even when the replay throws.
                    if (connection != null) {
                        connection.close();
                    }
                }
            }

        }
        
        // Later doSync rounds look only at commands queued after this point. allResponse and
        // responsesMap keep everything until cleanRecord.
        this.tmpResponseList.clear();
        this.tmpRequestList.clear();
    }
    
    /**
     * Ends a batch: zeroes both counters and drops every recorded Response and Request, so the
     * next syncAndReturn call sees only new commands. Responses already handed to callers stay
     * readable through the caller's own references.
     */
    private void cleanRecord() {
        this.requestCountBeforeDosync.set(0);
        this.totalRequestCountBeforeCallSync.set(0);
        this.responsesMap.clear();
        this.allResponse.clear();
        this.tmpResponseList.clear();
        this.tmpRequestList.clear();
    }
    
    // sends all pending commands and clears the recorded responses
    @Override
    public void sync() {
        // The Responses returned by the command methods hold their replies after this. For a
        // command replayed after a redirect, the caller's Response keeps the redirect error,
        // because only allResponse and responsesMap held the new value, and cleanRecord drops both
        // here.
        doSync();
        cleanRecord();
    }
    
    /**
     * Flushes, then returns one entry per command since the last cleanRecord, in queue order;
     * replayed redirects contribute their new value. An error reply is logged and its
     * JedisDataException is placed in the list instead of being thrown. Example: a set, a get of a
     * missing key and an incr on text give ["OK", null, exception]. With nothing recorded, the
     * result is an immutable empty list.
     */
    @Override
    public List<Object> syncAndReturnAll() throws BatchException {
        doSync();
        
        if (!this.allResponse.isEmpty()) {
            
            List<Object> formatted = new ArrayList<Object>();
            for (Response<?> response : this.allResponse) {
                try {
                    // get on an error reply throws JedisDataException, which the catch turns into
                    // a list entry so the positions stay aligned with the commands.
                    formatted.add(response.get());
                } catch (JedisDataException e) {
                	logger.error("syncAndReturnAll : " + e);
                    formatted.add(e);
                }
            }
            cleanRecord();
            return formatted;
        }
        cleanRecord();
        return Collections.emptyList();
    }
    
    /**
     * Flushes, then looks up each requested key in responsesMap. Each entry is the reply of the
     * last command recorded for that key, or null if there was none. For eval and evalsha the
     * record key is the script or SHA text. Example: after only set("a", "1"), keys {"a", "b"}
     * give ["OK", null]. If nothing was recorded at all, the result is an empty list rather than
     * nulls. Error replies become exception entries, and the records are cleared either way.
     */
    @Override
    public List<Object> syncAndReturn(String[] keys) throws BatchException {
        doSync();
        
        if (!this.responsesMap.isEmpty()) {
            
            List<Object> formatted = new ArrayList<Object>();
            for (String key : keys) {
                try {
                    if (this.responsesMap.containsKey(key)) {
                        formatted.add(this.responsesMap.get(key).get());
                    } else {
                        formatted.add(null);
                    }
                } catch (JedisDataException e) {
                	logger.error("syncAndReturn : " + e);
                    formatted.add(e);
                }
            }
            cleanRecord();
            return formatted;
        }
        
        cleanRecord();
        return Collections.emptyList();
    }
    
    // syncs pending commands if any, then releases executors and connections
    @Override
    public void close() {
        // Only commands since the last automatic flush count here. If that counter is 0, no sync
        // runs, and records kept from before that flush are not cleared.
        if (this.requestCountBeforeDosync.get() > 0) {
            this.sync();
        }
        // shutdown lets a running or queued task finish and refuses new ones; a later
        // sendToRebuild is silently dropped by DiscardPolicy.
        this.rebuildExecutor.shutdown();
        this.syncExecutor.shutdown();
        // Closes the pipeline connections directly. The handler's pooled connections are released
        // by connectionHandler.close below.
        Collection<Jedis> allJedis = allJedisMap.values();
        for (Jedis jedis : allJedis) {
            jedis.close();
        }
        this.connectionHandler.close();
    }
    
    /**
     * Appends to the three records in step, so tmpRequestList and tmpResponseList stay
     * index-aligned and remain the tail of allResponse, which runWithRetries relies on.
     * responsesMap.put overwrites any earlier Response for the same key. Called only after the
     * pipeline has accepted the command.
     */
    private void saveResponse(
        final String key,
        Request<?> request,
        Response<?> response) {
        this.allResponse.add(response);
        this.tmpRequestList.add(request);
        this.tmpResponseList.add(response);
        this.responsesMap.put(key, response);
    }
    
    /**
     * Plain SET; unlike most methods it also rejects a null value. It shows the pattern the other
     * command methods repeat: null check, a Request with a replay operation, arguments noted in
     * paraArray, checkAndSync, slot lookup, then queuing and recording.
     */
    @Override
    public Response<String> set(final String key, final String value)
        throws NullPointerException, BatchException {
        if (null == key || null == value) {
        	logger.error("set : Key or value is null");
        	throw new NullPointerException();
        }
        // The Request is keyed by the command's key and holds, in requestType, the operation
        // doSync replays on a redirect target. Building it sends nothing to Redis.
        Request<String> request= new Request<String>(key);
        request.requestType = TYPE_STRING_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<String>() {
        			@Override
        			public String execute(Jedis connection) {
        				return connection.set(key, value);
        			}
        		});
        // paraArray collects the arguments in call order. Which arguments are added differs
        // between methods, and some methods add none.
        request.paraArray.add(key);
        request.paraArray.add(value);
        // Counted, and possibly flushed, before the pipeline is chosen, so an automatic flush
        // never includes this command.
        checkAndSync();
        // Outside the try: an unmapped slot throws BatchException straight to the caller and
        // schedules no rebuild.
        Pipeline pipeline = getPipeline(key);
        try {
	        // Queuing only buffers the command in the master's pipeline; the Response has no value
	        // until the next flush.
	        Response<String> response = pipeline.set(key, value);
	        saveResponse(key, request, response);
	        return response;
        }catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage());
        }
    }
    
    /**
     * GET: after the flush the Response yields the string value, or null for a missing key. Only
     * the key is noted in paraArray.
     */
    @Override
    public Response<String> get(final String key)
        throws NullPointerException, BatchException {
        if (null == key) {
        	logger.error("get : key is null");
        	throw new NullPointerException();
        }
        Request<String> request = new Request<String>(key);
        request.requestType = TYPE_STRING_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<String>() {
        			@Override
        			public String execute(Jedis connection) {
        				return connection.get(key);
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<String> response = pipeline.get(key);
        	saveResponse(key, request, response);
	        return response;
        }catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage());
        }
    }
    
    /**
     * HGET of one field; key and field must both be non-null. Routing uses only the key, so every
     * field of a hash goes to the same master and is replayed there after a redirect.
     */
    @Override
    public Response<String> hget(final String key, final String field)
        throws NullPointerException, BatchException {
        if (null == key || null == field) {
            logger.error("hget : key  or field is null");
            throw new NullPointerException();
        }
        Request<String> request = new Request<String>(key);
        request.requestType = TYPE_STRING_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<String>() {
        			@Override
        			public String execute(Jedis connection) {
        				return connection.hget(key, field);
        			}
        		});
        request.paraArray.add(key);
        request.paraArray.add(field);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<String> response = pipeline.hget(key, field);
	        saveResponse(key, request, response);
	        return response;
        }catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage());
        }
    }
    
    /**
     * HGETALL: the Response builds a Map from field to value, empty for a missing key. The replay
     * uses the Map invoker, so a redirected entry in allResponse also holds a Map.
     */
    @Override
    public Response<Map<String, String>> hgetAll(final String key)
        throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("hgetAll : key is null");
            throw new NullPointerException();
        }
        Request<Map<String, String>> request = new Request<Map<String, String>>(key);
        request.requestType = TYPE_MAP_STRING_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Map<String, String>>() {
        			@Override
        			public Map<String, String> execute(Jedis connection) {
        				return connection.hgetAll(key);
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Map<String, String>> response = pipeline.hgetAll(key);
	        saveResponse(key, request, response);
	        return response;
        }catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage());
        }
    }
    
    /**
     * HINCRBY: the reply is the field's value after adding value, which may be negative; a missing
     * field incremented by 5 gives 5. A field holding non-integer text produces an error reply
     * instead. key, field and value are all noted in paraArray.
     */
    @Override
    public Response<Long> hincrBy(final String key,
        final String field,
        final long value) throws NullPointerException, BatchException {
        if (null == key || null == field) {
            logger.error("hincrBy : key or field is null");
            throw new NullPointerException();
        }
        Request<Long> request = new Request<Long>(key);
        request.requestType = TYPE_LONG_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Long>() {
        			@Override
        			public Long execute(Jedis connection) {
        				return connection.hincrBy(key, field, value);
        			}
        		});
        request.paraArray.add(key);
        request.paraArray.add(field);
        request.paraArray.add(value);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Long> response = pipeline.hincrBy(key, field, value);
	        saveResponse(key, request, response);
	        return response;
        }catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage());
        }
    }
    
    /**
     * HKEYS returns the field names as a Set, so duplicates cannot occur and list order is not
     * implied; the Set<String> invoker matches that type for the replay.
     */
    @Override
    public Response<Set<String>> hkeys(final String key)
        throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("hkeys : key is null");
            throw new NullPointerException();
        }
        Request<Set<String>> request = new Request<Set<String>>(key);
        request.requestType = TYPE_SET_STRING_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Set<String>>() {
        			@Override
        			public Set<String> execute(Jedis connection) {
        				return connection.hkeys(key);
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Set<String>> response = pipeline.hkeys(key);
	        saveResponse(key, request, response);
	        return response;
        }catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage());
        }
    }
    
    /**
     * HLEN: the number of fields, 0 for a missing key. Unlike its neighbours, it notes nothing in
     * paraArray.
     */
    @Override
    public Response<Long> hlen(final String key)
        throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("hlen : key is null");
            throw new NullPointerException();
        }
        Request<Long> request = new Request<Long>(key);
        request.requestType = TYPE_LONG_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Long>() {
        			@Override
        			public Long execute(Jedis connection) {
        				return connection.hlen(key);
        			}
        		});
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Long> response = pipeline.hlen(key);
	        saveResponse(key, request, response);
	        return response;
        }catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage());
        }
    }
    
    /**
     * HMGET: the List has one entry per requested field in the same order, with null where the
     * field is absent. Only key is null-checked; fields is passed to Jedis as given and is not
     * noted in paraArray.
     */
    @Override
    public Response<List<String>> hmget(final String key, final String... fields)
        throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("hmget : key is null");
            throw new NullPointerException();
        }
        Request<List<String>> request = new Request<List<String>>(key);
        request.requestType = TYPE_LIST_STRING_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<List<String>>() {
        			@Override
        			public List<String> execute(Jedis connection) {
        				return connection.hmget(key, fields);
        			}
        		});
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<List<String>> response = pipeline.hmget(key, fields);
	        saveResponse(key, request, response);
	        return response;
        }catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage());
        }
    }
    
    /**
     * HMSET writes every entry of hash in one command on the key's master. The map itself is noted
     * in paraArray, and the failure message also names the key.
     */
    @Override
    public Response<String> hmset(final String key,
        final Map<String, String> hash) throws NullPointerException, BatchException {
        if (null == key || null == hash) {
            logger.error("hmset : key  or hash is null");
            throw new NullPointerException();
        }
        Request<String> request = new Request<String>(key);
        request.requestType = TYPE_STRING_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<String>() {
        			@Override
        			public String execute(Jedis connection) {
        				return connection.hmset(key, hash);
        			}
        		});
        request.paraArray.add(key);
        request.paraArray.add(hash);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<String> response = pipeline.hmset(key, hash);
	        saveResponse(key, request, response);
	        return response;
        }catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage() + " key=" + key);
        }
    }
    
    /**
     * HSET of a single field: the Long reply is 1 when the field is new and 0 when an existing
     * value was overwritten. key, field and value must all be non-null.
     */
    @Override
    public Response<Long> hset(final String key,
        final String field,
        final String value) throws NullPointerException, BatchException {
        if (null == key || null == field || null == value) {
            logger.error("hset : key or field or value is null");
            throw new NullPointerException();
        }
        Request<Long> request = new Request<Long>(key);
        request.requestType = TYPE_LONG_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Long>() {
        			@Override
        			public Long execute(Jedis connection) {
        				return connection.hset(key, field, value);
        			}
        		});
        request.paraArray.add(key);
        request.paraArray.add(field);
        request.paraArray.add(value);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Long> response = pipeline.hset(key, field, value);
	        saveResponse(key, request, response);
	        return response;
        }catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage());
        }
    }
    
    /**
     * HSETNX sets the field only if it is absent, replying 1 if it set it and 0 otherwise. Like
     * most methods below, a queuing failure keeps the message and the failure's cause in the
     * BatchException.
     */
    @Override
    public Response<Long> hsetnx(final String key,
        final String field,
        final String value) throws NullPointerException, BatchException {
        if (null == key || null == field || null == value) {
            logger.error("hsetnx : key or field or value is null");
            throw new NullPointerException();
        }
        Request<Long> request = new Request<Long>(key);
        request.requestType = TYPE_LONG_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Long>() {
        			@Override
        			public Long execute(Jedis connection) {
        				return connection.hsetnx(key, field, value);
        			}
        		});
        request.paraArray.add(key);
        request.paraArray.add(field);
        request.paraArray.add(value);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
            Response<Long> response = pipeline.hsetnx(key, field, value);
            saveResponse(key, request, response);
            return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * HVALS: the values of all fields as a List, without their field names; empty for a missing
     * key.
     */
    @Override
    public Response<List<String>> hvals(final String key)
        throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("hvals : key is null");
            throw new NullPointerException();
        }
        Request<List<String>> request = new Request<List<String>>(key);
        request.requestType = TYPE_LIST_STRING_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<List<String>>() {
        			@Override
        			public List<String> execute(Jedis connection) {
        				return connection.hvals(key);
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<List<String>> response = pipeline.hvals(key);
	        saveResponse(key, request, response);
	        return response;
        }catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * INCR adds 1 to an integer string value and treats a missing key as 0, so the first call on a
     * new key yields 1. A non-integer value gives an error reply, which syncAndReturnAll returns
     * as an exception entry.
     */
    @Override
    public Response<Long> incr(final String key)
        throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("incr : key is null");
            throw new NullPointerException();
        }
        Request<Long> request = new Request<Long>(key);
        request.requestType = TYPE_LONG_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Long>() {
        			@Override
        			public Long execute(Jedis connection) {
        				return connection.incr(key);
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Long> response = pipeline.incr(key);
	        saveResponse(key, request, response);
	        return response;
        }catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * HDEL removes the listed fields and replies with how many existed. fields is noted in
     * paraArray as one array element, not spread out.
     */
    @Override
    public Response<Long> hdel(final String key, final String... fields)
        throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("hdel : key is null");
            throw new NullPointerException();
        }
        Request<Long> request = new Request<Long>(key);
        request.requestType = TYPE_LONG_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Long>() {
        			@Override
        			public Long execute(Jedis connection) {
        				return connection.hdel(key, fields);
        			}
        		});
        request.paraArray.add(key);
        request.paraArray.add(fields);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Long> response = pipeline.hdel(key, fields);
	        saveResponse(key, request, response);
	        return response;
        }catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * HEXISTS as a Boolean Response. Only key is null-checked before field is handed to Jedis;
     * both are noted in paraArray.
     */
    @Override
    public Response<Boolean> hexists(final String key,
        final String field) throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("hexists : key or field is null");
            throw new NullPointerException();
        }
        Request<Boolean> request = new Request<Boolean>(key);
        request.requestType = TYPE_BOOLEAN_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Boolean>() {
        			@Override
        			public Boolean execute(Jedis connection) {
        				return connection.hexists(key, field);
        			}
        		});
        request.paraArray.add(key);
        request.paraArray.add(field);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Boolean> response = pipeline.hexists(key, field);
	        saveResponse(key, request, response);
	        return response;
        }catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * HINCRBYFLOAT: Redis replies with the new value as text, and the Response turns it into a
     * Double; a field at 1.5 with increment 0.25 gives 1.75. increment is noted in paraArray as a
     * boxed Double.
     */
    @Override
    public Response<Double> hincrByFloat(final String key,
        final String field,
        final double increment) throws NullPointerException, BatchException {
        if (null == key || null == field) {
            logger.error("hincrByFloat : key or field or increment is null");
            throw new NullPointerException();
        }
        Request<Double> request = new Request<Double>(key);
        request.requestType = TYPE_DOUBLE_INVOKER.execute(connectionHandler, maxRedirections, 
        		new JedisClusterOperation<Double>() {
        			@Override
        			public Double execute(Jedis connection) {
        				return connection.hincrByFloat(key, field, increment);
        			}
        		});
        request.paraArray.add(key);
        request.paraArray.add(field);
        request.paraArray.add(increment);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Double> response = pipeline.hincrByFloat(key, field, increment);
	        saveResponse(key, request, response);
	        return response;
        }catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * INCRBY with a signed step: integer is noted in paraArray as a boxed Long after the key, and
     * a negative step decreases the value.
     */
    @Override
    public Response<Long> incrBy(final String key, final long integer)
        throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("incrBy : key or integer  is null");
            throw new NullPointerException();
        }
        Request<Long> request = new Request<Long>(key);
        request.requestType = TYPE_LONG_INVOKER.execute(connectionHandler, maxRedirections, 
        		new JedisClusterOperation<Long>() {
        			@Override
        			public Long execute(Jedis connection) {
        				return connection.incrBy(key, integer);
        			}
        		});
        request.paraArray.add(key);
        request.paraArray.add(integer);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Long> response = pipeline.incrBy(key, integer);
	        saveResponse(key, request, response);
	        return response;
        }catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * ZADD of one member with its score. The reply counts newly added members only, so changing
     * the score of an existing member gives 0.
     */
    @Override
    public Response<Long> zadd(final String key,
        final double score,
        final String member) throws NullPointerException, BatchException {
        if (null == key || null == member) {
            logger.error("zadd : key or member is null");
            throw new NullPointerException();
        }
        Request<Long> request = new Request<Long>(key);
        request.requestType = TYPE_LONG_INVOKER.execute(connectionHandler, maxRedirections, 
        		new JedisClusterOperation<Long>() {
        			@Override
        			public Long execute(Jedis connection) {
        				return connection.zadd(key, score, member);
        			}
        		});
        request.paraArray.add(key);
        request.paraArray.add(score);
        request.paraArray.add(member);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Long> response = pipeline.zadd(key, score, member);
	        saveResponse(key, request, response);
	        return response;
        }catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * ZADD of several members at once from a member-to-score map. The whole map goes as one
     * command to the key's master, and the reply counts only the members that were new.
     */
    @Override
    public Response<Long> zadd(final String key,
        final Map<String, Double> scoreMembers) throws NullPointerException, BatchException {
        if (null == key || null == scoreMembers) {
            logger.error("zadd : key or scoreMembers is null ");
            throw new NullPointerException();
        }
        Request<Long> request = new Request<Long>(key);
        request.requestType = TYPE_LONG_INVOKER.execute(connectionHandler, maxRedirections, 
        		new JedisClusterOperation<Long>() {
        			@Override
        			public Long execute(Jedis connection) {
        				return connection.zadd(key, scoreMembers);
        			}
        		});
        request.paraArray.add(key);
        request.paraArray.add(scoreMembers);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Long> response = pipeline.zadd(key, scoreMembers);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
        
    }
    
    /**
     * ZCARD: the number of members, 0 for a missing key.
     */
    @Override
    public Response<Long> zcard(final String key)
        throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("zcard : key  is null ");
            throw new NullPointerException();
        }
        Request<Long> request = new Request<Long>(key);
        request.requestType = TYPE_LONG_INVOKER.execute(connectionHandler, maxRedirections, 
        		new JedisClusterOperation<Long>() {
        			@Override
        			public Long execute(Jedis connection) {
        				return connection.zcard(key);
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Long> response = pipeline.zcard(key);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * ZCOUNT with numeric bounds, both inclusive: scores 1, 2 and 3 with min 2 and max 3 count 2.
     * min and max are noted in paraArray as boxed Doubles.
     */
    @Override
    public Response<Long> zcount(final String key,
        final double min,
        final double max) throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("zcount : key  is null ");
            throw new NullPointerException();
        }
        Request<Long> request = new Request<Long>(key);
        request.requestType = TYPE_LONG_INVOKER.execute(connectionHandler, maxRedirections, 
        		new JedisClusterOperation<Long>() {
        			@Override
        			public Long execute(Jedis connection) {
        				return connection.zcount(key, min, max);
        			}
        		});
        request.paraArray.add(key);
        request.paraArray.add(min);
        request.paraArray.add(max);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Long> response = pipeline.zcount(key, min, max);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * String-bound ZCOUNT, which allows Redis range syntax such as "(1" for an exclusive bound or
     * "-inf" and "+inf" for open ends.
     */
    @Override
    public Response<Long> zcount(final String key,
        final String min,
        final String max) throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("zcount : key  is null ");
            throw new NullPointerException();
        }
        Request<Long> request = new Request<Long>(key);
        request.requestType = TYPE_LONG_INVOKER.execute(connectionHandler, maxRedirections, 
        		new JedisClusterOperation<Long>() {
        			@Override
        			public Long execute(Jedis connection) {
        				return connection.zcount(key, min, max);
        			}
        		});
        request.paraArray.add(key);
        request.paraArray.add(min);
        request.paraArray.add(max);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Long> response = pipeline.zcount(key, min, max);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * ZINCRBY adds score to the member's score, adding the member when absent, and replies with
     * the new score as a Double. member is not null-checked here.
     */
    @Override
    public Response<Double> zincrby(final String key,
        final double score,
        final String member) throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("zincrby : key  is null ");
            throw new NullPointerException();
        }
        Request<Double> request = new Request<Double>(key);
        request.requestType = TYPE_DOUBLE_INVOKER.execute(connectionHandler, maxRedirections, 
        		new JedisClusterOperation<Double>() {
        			@Override
        			public Double execute(Jedis connection) {
        				return connection.zincrby(key, score, member);
        			}
        		});
        request.paraArray.add(key);
        request.paraArray.add(score);
        request.paraArray.add(member);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Double> response = pipeline.zincrby(key, score, member);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * ZRANGE by rank with both ends inclusive; negative indexes count from the end, so 0 and -1
     * give every member in ascending score order. Jedis collects the result into a Set.
     */
    @Override
    public Response<Set<String>> zrange(final String key,
        final long start,
        final long end) throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("zrange : key  is null ");
            throw new NullPointerException();
        }
        Request<Set<String>> request = new Request<Set<String>>(key);
        request.requestType = TYPE_SET_STRING_INVOKER.execute(connectionHandler, maxRedirections, 
        		new JedisClusterOperation<Set<String>>() {
        			@Override
        			public Set<String> execute(Jedis connection) {
        				return connection.zrange(key, start, end);
        			}
        		});
        request.paraArray.add(key);
        request.paraArray.add(start);
        request.paraArray.add(end);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Set<String>> response = pipeline.zrange(key, start, end);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * ZREMRANGEBYRANK deletes members ranked start through end inclusive and replies with how many
     * were removed; -1 as end means the last member.
     */
    @Override
    public Response<Long> zremrangeByRank(final String key,
        final long start,
        final long end) throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("zremrangeByRank : key  is null ");
            throw new NullPointerException();
        }
        Request<Long> request = new Request<Long>(key);
        request.requestType = TYPE_LONG_INVOKER.execute(connectionHandler, maxRedirections, 
        		new JedisClusterOperation<Long>() {
        			@Override
        			public Long execute(Jedis connection) {
        				return connection.zremrangeByRank(key, start, end);
        			}
        		});
        request.paraArray.add(key);
        request.paraArray.add(start);
        request.paraArray.add(end);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Long> response = pipeline.zremrangeByRank(key, start, end);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * SET with a condition and an expiry built by setParams. ("NX", "EX", 60) sets the key only if
     * it is absent and expires it after 60 seconds; when NX prevents the write, the reply is null.
     * All five arguments are noted in paraArray; value is not null-checked.
     */
    @Override
    public Response<String> set(final String key,
        final String value,
        final String nxxx,
        final String expx,
        final long time) throws BatchException {
        if (null == key) {
            logger.error("set : key  is null ");
            throw new NullPointerException();
        }
        Request<String> request = new Request<String>(key);
        request.requestType = TYPE_STRING_INVOKER.execute(connectionHandler, maxRedirections, 
        		new JedisClusterOperation<String>() {
        			@Override
        			public String execute(Jedis jedis) {
        				return jedis.set(key, value, setParams(nxxx, expx, time));
        			}
        		});
        request.paraArray.add(key);
        request.paraArray.add(value);
        request.paraArray.add(nxxx);
        request.paraArray.add(expx);
        request.paraArray.add(time);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        // setParams builds a SetParams for the queued command, and the replay operation builds
	        // its own when it runs, so the two never share one object.
	        Response<String> response = pipeline.set(key, value,
	                setParams(nxxx, expx, time));
	        saveResponse(key, request, response);
	        return response;
        }catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * DEL of one key: the reply is 1 if the key existed and 0 otherwise.
     */
    @Override
    public Response<Long> del(final String key) throws BatchException {
        if (null == key) {
            logger.error("del : key  is null ");
            throw new NullPointerException();
        }
        Request<Long> request = new Request<Long>(key);
        request.requestType = TYPE_LONG_INVOKER.execute(connectionHandler, maxRedirections, 
        		new JedisClusterOperation<Long>() {
        			@Override
        			public Long execute(Jedis connection) {
        				return connection.del(key);
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Long> response = pipeline.del(key);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * EXISTS of a single key, as a Boolean Response.
     */
    @Override
    public Response<Boolean> exists(final String key) throws BatchException {
        if (null == key) {
            logger.error("exists : key  is null ");
            throw new NullPointerException();
        }
        Request<Boolean> request = new Request<Boolean>(key);
        request.requestType = TYPE_BOOLEAN_INVOKER.execute(connectionHandler, maxRedirections, 
        		new JedisClusterOperation<Boolean>() {
        			@Override
        			public Boolean execute(Jedis connection) {
        				return connection.exists(key);
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Boolean> response = pipeline.exists(key);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * EXPIRE in seconds: the reply is 1 when a timeout was set and 0 when the key does not exist.
     * seconds is noted in paraArray as a boxed Integer.
     */
    @Override
    public Response<Long> expire(final String key, final int seconds)
        throws BatchException {
        if (null == key) {
            logger.error("expire : key  is null ");
            throw new NullPointerException();
        }
        Request<Long> request = new Request<Long>(key);
        request.requestType = TYPE_LONG_INVOKER.execute(connectionHandler, maxRedirections, 
        		new JedisClusterOperation<Long>() {
        			@Override
        			public Long execute(Jedis connection) {
        				return connection.expire(key, seconds);
        			}
        		});
        request.paraArray.add(key);
        request.paraArray.add(seconds);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Long> response = pipeline.expire(key, seconds);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * EXPIREAT takes an absolute Unix time in seconds; a time already past makes the key expire at
     * once.
     */
    @Override
    public Response<Long> expireAt(final String key, final long unixTime)
        throws BatchException {
        if (null == key) {
            logger.error("expireAt : key  is null ");
            throw new NullPointerException();
        }
        Request<Long> request = new Request<Long>(key);
        request.requestType = TYPE_LONG_INVOKER.execute(connectionHandler, maxRedirections, 
        		new JedisClusterOperation<Long>() {
        			@Override
        			public Long execute(Jedis connection) {
        				return connection.expireAt(key, unixTime);
        			}
        		});
        request.paraArray.add(key);
        request.paraArray.add(unixTime);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Long> response = pipeline.expireAt(key, unixTime);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * TTL in seconds: Redis answers -1 for a key without expiry and -2 for a missing key.
     */
    @Override
    public Response<Long> ttl(final String key) throws BatchException {
        if (null == key) {
            logger.error("ttl : key  is null ");
            throw new NullPointerException();
        }
        Request<Long> request = new Request<Long>(key);
        request.requestType = TYPE_LONG_INVOKER.execute(connectionHandler, maxRedirections, 
        		new JedisClusterOperation<Long>() {
        			@Override
        			public Long execute(Jedis connection) {
        				return connection.ttl(key);
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Long> response = pipeline.ttl(key);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * GETSET stores value and replies with the previous value, or null if the key was missing.
     * Both key and value are noted in paraArray.
     */
    @Override
    public Response<String> getSet(final String key, final String value)
        throws BatchException {
        if (null == key) {
            logger.error("getSet : key is null ");
            throw new NullPointerException();
        }
        Request<String> request = new Request<String>(key);
        request.requestType = TYPE_STRING_INVOKER.execute(connectionHandler, maxRedirections, 
        		new JedisClusterOperation<String>() {
        			@Override
        			public String execute(Jedis connection) {
        				return connection.getSet(key, value);
        			}
        		});
        request.paraArray.add(key);
        request.paraArray.add(value);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<String> response = pipeline.getSet(key, value);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * DECR subtracts 1 and starts from 0 for a missing key, so the first call yields -1.
     */
    @Override
    public Response<Long> decr(final String key) throws BatchException {
        if (null == key) {
            logger.error("decr : key is null ");
            throw new NullPointerException();
        }
        Request<Long> request = new Request<Long>(key);
        request.requestType = TYPE_LONG_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Long>() {
        			@Override
        			public Long execute(Jedis connection) {
        				return connection.decr(key);
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Long> response = pipeline.decr(key);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * APPEND adds value to the end of the string and replies with the new length: "ab" plus "cd"
     * gives 4. A missing key is treated as an empty string.
     */
    @Override
    public Response<Long> append(final String key, final String value)
        throws BatchException {
        if (null == key) {
            logger.error("append : key is null ");
            throw new NullPointerException();
        }
        Request<Long> request = new Request<Long>(key);
        request.requestType = TYPE_LONG_INVOKER.execute(connectionHandler, maxRedirections, 
        		new JedisClusterOperation<Long>() {
        			@Override
        			public Long execute(Jedis connection) {
        				return connection.append(key, value);
        			}
        		});
        request.paraArray.add(key);
        request.paraArray.add(value);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Long> response = pipeline.append(key, value);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * SUBSTR with inclusive start and end offsets: on "hello", 1 and 3 give "ell". start and end
     * are noted in paraArray.
     */
    @Override
    public Response<String> substr(final String key,
        final int start,
        final int end) throws BatchException {
        if (null == key) {
            logger.error("substr : key is null ");
            throw new NullPointerException();
        }
        Request<String> request = new Request<String>(key);
        request.requestType = TYPE_STRING_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<String>() {
        			@Override
        			public String execute(Jedis connection) {
        				return connection.substr(key, start, end);
        			}
        		});
        request.paraArray.add(key);
        request.paraArray.add(start);
        request.paraArray.add(end);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<String> response = pipeline.substr(key, start, end);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * LPOP removes and returns the first element of the list, or null when the list is empty or
     * missing.
     */
    @Override
    public Response<String> lpop(final String key) throws BatchException {
        if (null == key) {
            logger.error("lpop : key is null ");
            throw new NullPointerException();
        }
        Request<String> request = new Request<String>(key);
        request.requestType = TYPE_STRING_INVOKER.execute(connectionHandler, maxRedirections, 
        		new JedisClusterOperation<String>() {
        			@Override
        			public String execute(Jedis connection) {
        				return connection.lpop(key);
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<String> response = pipeline.lpop(key);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * LLEN: the list length, 0 for a missing key.
     */
    @Override
    public Response<Long> llen(final String key) throws BatchException {
        if (null == key) {
            logger.error("llen : key is null ");
            throw new NullPointerException();
        }
        Request<Long> request = new Request<Long>(key);
        request.requestType = TYPE_LONG_INVOKER.execute(connectionHandler, maxRedirections, 
        		new JedisClusterOperation<Long>() {
        			@Override
        			public Long execute(Jedis connection) {
        				return connection.llen(key);
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Long> response = pipeline.llen(key);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * RPUSH appends the strings in argument order and replies with the new length: pushing "a" and
     * "b" onto an empty list gives 2 and the list [a, b]. strings is noted as one array element.
     */
    @Override
    public Response<Long> rpush(final String key, final String... strings)
        throws BatchException {
        if (null == key) {
            logger.error("rpush : key is null ");
            throw new NullPointerException();
        }
        Request<Long> request = new Request<Long>(key);
        request.requestType = TYPE_LONG_INVOKER.execute(connectionHandler, maxRedirections, 
        		new JedisClusterOperation<Long>() {
        			@Override
        			public Long execute(Jedis connection) {
        				return connection.rpush(key, strings);
        			}
        		});
        request.paraArray.add(key);
        request.paraArray.add(strings);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Long> response = pipeline.rpush(key, strings);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * RPOP removes and returns the last element, or null when there is none.
     */
    @Override
    public Response<String> rpop(final String key) throws BatchException {
        if (null == key) {
            logger.error("rpop : key is null ");
            throw new NullPointerException();
        }
        Request<String> request = new Request<String>(key);
        request.requestType = TYPE_STRING_INVOKER.execute(connectionHandler, maxRedirections, 
        		new JedisClusterOperation<String>() {
        			@Override
        			public String execute(Jedis connection) {
        				return connection.rpop(key);
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<String> response = pipeline.rpop(key);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * SADD replies with how many members were new; members already present, or repeated within the
     * arguments, are not counted.
     */
    @Override
    public Response<Long> sadd(final String key, final String... members)
        throws BatchException {
        if (null == key) {
            logger.error("sadd : key is null ");
            throw new NullPointerException();
        }
        Request<Long> request = new Request<Long>(key);
        request.requestType = TYPE_LONG_INVOKER.execute(connectionHandler, maxRedirections, 
        		new JedisClusterOperation<Long>() {
        			@Override
        			public Long execute(Jedis connection) {
        				return connection.sadd(key, members);
        			}
        		});
        request.paraArray.add(key);
        request.paraArray.add(members);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Long> response = pipeline.sadd(key, members);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * SMEMBERS returns all members as a Set in one reply at flush time, so a large set is read in
     * full on that flush.
     */
    @Override
    public Response<Set<String>> smembers(final String key) throws BatchException {
        if (null == key) {
            logger.error("smembers : key is null ");
            throw new NullPointerException();
        }
        Request<Set<String>> request = new Request<Set<String>>(key);
        request.requestType = TYPE_SET_STRING_INVOKER.execute(connectionHandler, maxRedirections, 
        		new JedisClusterOperation<Set<String>>() {
        			@Override
        			public Set<String> execute(Jedis connection) {
        				return connection.smembers(key);
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Set<String>> response = pipeline.smembers(key);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * SORT with default options sorts numerically and ascending, so non-numeric elements give an
     * error reply. The sorted List is returned and the stored key is left unchanged.
     */
    @Override
    public Response<List<String>> sort(final String key) throws BatchException {
        if (null == key) {
            logger.error("sort : key is null ");
            throw new NullPointerException();
        }
        Request<List<String>> request = new Request<List<String>>(key);
        request.requestType = TYPE_LIST_STRING_INVOKER.execute(connectionHandler, maxRedirections, 
        		new JedisClusterOperation<List<String>>() {
        			@Override
        			public List<String> execute(Jedis connection) {
        	            return connection.sort(key);
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<List<String>> response = pipeline.sort(key);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * LPUSH inserts each string at the head in turn, so "a" then "b" pushed onto an empty list
     * give [b, a]; the reply is the new length.
     */
    @Override
    public Response<Long> lpush(final String key, final String... strings)
        throws BatchException {
        if (null == key) {
            logger.error("type : key is null ");
            throw new NullPointerException();
        }
        Request<Long> request = new Request<Long>(key);
        request.requestType = TYPE_LONG_INVOKER.execute(connectionHandler, maxRedirections, 
        		new JedisClusterOperation<Long>() {
        			@Override
        			public Long execute(Jedis connection) {
        				return connection.lpush(key, strings);
        			}
        		});
        request.paraArray.add(key);
        request.paraArray.add(strings);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Long> response = pipeline.lpush(key, strings);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * TYPE replies with the value's type name, such as "string" or "hash", or "none" for a missing
     * key.
     */
    @Override
    public Response<String> type(final String key) throws BatchException {
        if (null == key) {
            logger.error("type : key is null ");
            throw new NullPointerException();
        }
        Request<String> request = new Request<String>(key);
        request.requestType = TYPE_STRING_INVOKER.execute(connectionHandler, maxRedirections, 
        		new JedisClusterOperation<String>() {
        			@Override
        			public String execute(Jedis connection) {
        				return connection.type(key);
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<String> response = pipeline.type(key);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * LSET replaces the element at index, where negative indexes count from the end; an index out
     * of range gives an error reply. index and value are noted in paraArray.
     */
    @Override
    public Response<String> lset(final String key,
        final long index,
        final String value) throws BatchException {
        if (null == key) {
            logger.error("lset : key is null ");
            throw new NullPointerException();
        }
        Request<String> request = new Request<String>(key);
        request.requestType = TYPE_STRING_INVOKER.execute(connectionHandler, maxRedirections, 
        		new JedisClusterOperation<String>() {
        			@Override
        			public String execute(Jedis connection) {
        				return connection.lset(key, index, value);
        			}
        		});
        request.paraArray.add(key);
        request.paraArray.add(index);
        request.paraArray.add(value);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<String> response = pipeline.lset(key, index, value);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * SCARD: the set size, 0 for a missing key.
     */
    @Override
    public Response<Long> scard(final String key) throws BatchException {
        if (null == key) {
            logger.error("scard : key is null ");
            throw new NullPointerException();
        }
        Request<Long> request = new Request<Long>(key);
        request.requestType = TYPE_LONG_INVOKER.execute(connectionHandler, maxRedirections, 
        		new JedisClusterOperation<Long>() {
        			@Override
        			public Long execute(Jedis connection) {
        				return connection.scard(key);
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Long> response = pipeline.scard(key);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * SPOP removes and returns one random member, or null for an empty or missing set.
     */
    @Override
    public Response<String> spop(final String key) throws BatchException {
        if (null == key) {
            logger.error("spop : key is null ");
            throw new NullPointerException();
        }
        Request<String> request = new Request<String>(key);
        request.requestType = TYPE_STRING_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<String>() {
        			@Override
        			public String execute(Jedis connection) {
        				return connection.spop(key);
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<String> response = pipeline.spop(key);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * SREM replies with how many of the given members were present and removed. members is noted
     * as one array element.
     */
    @Override
    public Response<Long> srem(final String key, final String... members)
        throws BatchException {
        if (null == key) {
            logger.error("srem : key is null ");
            throw new NullPointerException();
        }
        Request<Long> request = new Request<Long>(key);
        request.requestType = TYPE_LONG_INVOKER.execute(connectionHandler, maxRedirections, 
        		new JedisClusterOperation<Long>() {
        			@Override
        			public Long execute(Jedis connection) {
        				return connection.srem(key, members);
        			}
        		});
        request.paraArray.add(key);
        request.paraArray.add(members);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Long> response = pipeline.srem(key, members);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * SISMEMBER as a Boolean Response; both key and member are noted in paraArray.
     */
    @Override
    public Response<Boolean> sismember(final String key, final String member)
        throws BatchException {
        if (null == key) {
            logger.error("sismember : key is null ");
            throw new NullPointerException();
        }
        Request<Boolean> request = new Request<Boolean>(key);
        request.requestType = TYPE_BOOLEAN_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Boolean>() {
        			@Override
        			public Boolean execute(Jedis connection) {
        				return connection.sismember(key, member);
        			}
        		});
        request.paraArray.add(key);
        request.paraArray.add(member);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Boolean> response = pipeline.sismember(key, member);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * LINDEX reads one element by index, negative from the end, and gives null when the index is
     * out of range.
     */
    @Override
    public Response<String> lindex(final String key, final long index)
        throws BatchException {
        if (null == key) {
            logger.error("lindex : key is null ");
            throw new NullPointerException();
        }
        Request<String> request = new Request<String>(key);
        request.requestType = TYPE_STRING_INVOKER.execute(connectionHandler, maxRedirections, 
        		new JedisClusterOperation<String>() {
        			@Override
        			public String execute(Jedis connection) {
        				return connection.lindex(key, index);
        			}
        		});
        request.paraArray.add(key);
        request.paraArray.add(index);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<String> response = pipeline.lindex(key, index);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * LINSERT puts value BEFORE or AFTER the first occurrence of pivot, as chosen by where. The
     * reply is the new length, or -1 when pivot is not found; all four arguments are noted in
     * paraArray.
     */
    @Override
    public Response<Long> linsert(final String key,
        final ListPosition where,
        final String pivot,
        final String value) throws BatchException {
        if (null == key) {
            logger.error("linsert : key is null ");
            throw new NullPointerException();
        }
        Request<Long> request = new Request<Long>(key);
        request.requestType = TYPE_LONG_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Long>() {
        			@Override
        			public Long execute(Jedis connection) {
        				return connection.linsert(key, where, pivot, value);
        			}
        		});
        request.paraArray.add(key);
        request.paraArray.add(where);
        request.paraArray.add(pivot);
        request.paraArray.add(value);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Long> response = pipeline.linsert(key, where, pivot, value);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * LRANGE with inclusive start and end: 0 and -1 return the whole list, and an empty List comes
     * back for a missing key.
     */
    @Override
    public Response<List<String>> lrange(final String key,
        final long start,
        final long end) throws BatchException {
        if (null == key) {
            logger.error("lrange : key is null ");
            throw new NullPointerException();
        }
        Request<List<String>> request = new Request<List<String>>(key);
        request.requestType = TYPE_LIST_STRING_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<List<String>>() {
        			@Override
        			public List<String> execute(Jedis connection) {
        				return connection.lrange(key, start, end);
        			}
        		});
        request.paraArray.add(key);
        request.paraArray.add(start);
        request.paraArray.add(end);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<List<String>> response = pipeline.lrange(key, start, end);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * SORT with SortingParams such as ALPHA, LIMIT or DESC. Only the key is noted in paraArray,
     * and the command runs only on the key's master.
     */
    @Override
    public Response<List<String>> sort(final String key, final SortingParams sortingParameters)
        throws BatchException {
        if (null == key) {
            logger.error("sort : key is null ");
            throw new NullPointerException();
        }
        Request<List<String>> request = new Request<List<String>>(key);
        request.requestType = TYPE_LIST_STRING_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<List<String>>() {
        			@Override
        			public List<String> execute(Jedis connection) {
        				return connection.sort(key, sortingParameters);
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<List<String>> response = pipeline.sort(key, sortingParameters);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * BLPOP of one key inside a pipeline. The server holds the connection until an element arrives
     * or timeout seconds pass, so that master's Syncer, and through it doSync, waits as long. The
     * List is [key, element], or null on timeout.
     */
    @Override
    public Response<List<String>> blpop(final int timeout, final String key)
        throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("blpop : key is null ");
            throw new NullPointerException();
        }
        Request<List<String>> request = new Request<List<String>>(key);
        request.requestType = TYPE_LIST_STRING_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<List<String>>() {
        			@Override
        			public List<String> execute(Jedis connection) {
        				return connection.blpop(timeout, key);
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<List<String>> response = pipeline.blpop(timeout, key);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * BRPOP pops from the tail with the same blocking effect on the flush of this key's master;
     * timeout 0 waits without limit.
     */
    @Override
    public Response<List<String>> brpop(final int timeout, final String key)
        throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("brpop : key is null ");
            throw new NullPointerException();
        }
        Request<List<String>> request = new Request<List<String>>(key);
        request.requestType = TYPE_LIST_STRING_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<List<String>>() {
        			@Override
        			public List<String> execute(Jedis connection) {
        				return connection.brpop(timeout, key);
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<List<String>> response = pipeline.brpop(timeout, key);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * DECRBY subtracts integer, so a negative integer increases the value. Only the key is noted
     * in paraArray.
     */
    @Override
    public Response<Long> decrBy(final String key, final long integer)
        throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("decrBy : key is null ");
            throw new NullPointerException();
        }
        Request<Long> request = new Request<Long>(key);
        request.requestType = TYPE_LONG_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Long>() {
        			@Override
        			public Long execute(Jedis connection) {
        				return connection.decrBy(key, integer);
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Long> response = pipeline.decrBy(key, integer);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * ECHO has no key, so the message itself is hashed to choose a master and is also used as the
     * record key for syncAndReturn.
     */
    @Override
    public Response<String> echo(final String key)
        throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("echo : key is null ");
            throw new NullPointerException();
        }
        Request<String> request = new Request<String>(key);
        request.requestType = TYPE_STRING_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<String>() {
        			@Override
        			public String execute(Jedis connection) {
        				return connection.echo(key);
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<String> response = pipeline.echo(key);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * PEXPIRE with a timeout in milliseconds: the reply is 1 when the timeout was set and 0 for a
     * missing key.
     */
    @Override
    public Response<Long> pexpire(final String key, final long milliseconds)
        throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("pexpire : key is null ");
            throw new NullPointerException();
        }
        Request<Long> request = new Request<Long>(key);
        request.requestType = TYPE_LONG_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Long>() {
        			@Override
        			public Long execute(Jedis connection) {
        				return connection.pexpire(key, milliseconds);
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Long> response = pipeline.pexpire(key, milliseconds);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	logger.error("llen : key is null ");
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * PEXPIREAT with an absolute Unix time in milliseconds; a time already past makes the key
     * expire at once.
     */
    @Override
    public Response<Long> pexpireAt(final String key,
        final long millisecondsTimestamp) throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("pexpireAt : key is null ");
            throw new NullPointerException();
        }
        Request<Long> request = new Request<Long>(key);
        request.requestType = TYPE_LONG_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Long>() {
        			@Override
        			public Long execute(Jedis connection) {
        				return connection.pexpireAt(key, millisecondsTimestamp);
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Long> response = pipeline.pexpireAt(key, millisecondsTimestamp);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * GETBIT reads the bit at offset as a Boolean; offsets beyond the end of the string read as 0.
     */
    @Override
    public Response<Boolean> getbit(final String key, final long offset)
        throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("getbit : key is null ");
            throw new NullPointerException();
        }
        Request<Boolean> request = new Request<Boolean>(key);
        request.requestType = TYPE_BOOLEAN_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Boolean>() {
        			@Override
        			public Boolean execute(Jedis connection) {
        				return connection.getbit(key, offset);
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Boolean> response = pipeline.getbit(key, offset);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * GETRANGE with inclusive offsets, negative from the end: on "hello", 0 and -2 give "hell".
     */
    @Override
    public Response<String> getrange(final String key,
        final long startOffset,
        final long endOffset) throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("getrange : key is null ");
            throw new NullPointerException();
        }
        Request<String> request = new Request<String>(key);
        request.requestType = TYPE_STRING_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<String>() {
        			@Override
        			public String execute(Jedis connection) {
        				return connection.getrange(key, startOffset, endOffset);
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<String> response = pipeline.getrange(key, startOffset,
	                endOffset);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * LPUSHX pushes only onto an existing list; for a missing key nothing is created and the reply
     * is 0.
     */
    @Override
    public Response<Long> lpushx(final String key, final String... string)
        throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("lpushx : key is null ");
            throw new NullPointerException();
        }
        Request<Long> request = new Request<Long>(key);
        request.requestType = TYPE_LONG_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Long>() {
        			@Override
        			public Long execute(Jedis connection) {
        				return connection.lpushx(key, string);
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Long> response = pipeline.lpushx(key, string);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * LREM removes occurrences of value: a positive count removes from the head, a negative one
     * from the tail, and 0 removes all of them. The reply is how many were removed.
     */
    @Override
    public Response<Long> lrem(final String key,
        final long count,
        final String value) throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("lrem : key is null ");
            throw new NullPointerException();
        }
        Request<Long> request = new Request<Long>(key);
        request.requestType = TYPE_LONG_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Long>() {
        			@Override
        			public Long execute(Jedis connection) {
        				return connection.lrem(key, count, value);
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Long> response = pipeline.lrem(key, count, value);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * LTRIM keeps only the inclusive range start through end and replies "OK"; 0 and 99 keep the
     * first 100 elements.
     */
    @Override
    public Response<String> ltrim(final String key,
        final long start,
        final long end) throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("ltrim : key is null ");
            throw new NullPointerException();
        }
        Request<String> request = new Request<String>(key);
        request.requestType = TYPE_STRING_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<String>() {
        			@Override
        			public String execute(Jedis connection) {
        				return connection.ltrim(key, start, end);
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<String> response = pipeline.ltrim(key, start, end);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * MOVE sends the key to database dbIndex on the same server: the reply is 1 when moved and 0
     * otherwise.
     */
    @Override
    public Response<Long> move(final String key, final int dbIndex)
        throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("move : key is null ");
            throw new NullPointerException();
        }
        Request<Long> request = new Request<Long>(key);
        request.requestType = TYPE_LONG_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Long>() {
        			@Override
					public Long execute(Jedis connection) {
        				return connection.move(key, dbIndex);
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Long> response = pipeline.move(key, dbIndex);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * PERSIST removes the key's timeout: 1 if one was removed, 0 if there was none or the key is
     * missing.
     */
    @Override
    public Response<Long> persist(final String key)
        throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("persist : key is null ");
            throw new NullPointerException();
        }
        Request<Long> request = new Request<Long>(key);
        request.requestType = TYPE_LONG_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Long>() {
        			@Override
        			public Long execute(Jedis connection) {
        				return connection.persist(key);
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Long> response = pipeline.persist(key);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * RPUSHX appends only when the list already exists and replies 0 otherwise.
     */
    @Override
    public Response<Long> rpushx(final String key, final String... string)
        throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("setbit : key is null ");
            throw new NullPointerException();
        }
        Request<Long> request = new Request<Long>(key);
        request.requestType = TYPE_LONG_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Long>() {
        			@Override
        			public Long execute(Jedis connection) {
        				return connection.rpushx(key, string);
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Long> response = pipeline.rpushx(key, string);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * SETBIT writes value at offset, growing the string with zero bits as needed; the Boolean
     * reply is the previous value of that bit. paraArray is left empty.
     */
    @Override
    public Response<Boolean> setbit(final String key,
        final long offset,
        final boolean value) throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("setbit : key is null ");
            throw new NullPointerException();
        }
        Request<Boolean> request = new Request<Boolean>(key);
        request.requestType = TYPE_BOOLEAN_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Boolean>() {
        			@Override
        			public Boolean execute(Jedis connection) {
        				return connection.setbit(key, offset, value);
        			}
        		});
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Boolean> response = pipeline.setbit(key, offset, value);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * SETEX stores value together with an expiry in seconds in one command; a seconds value that
     * is not positive gives an error reply.
     */
    @Override
    public Response<String> setex(final String key,
        final int seconds,
        final String value) throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("setex : key is null ");
            throw new NullPointerException();
        }
        Request<String> request = new Request<String>(key);
        request.requestType = TYPE_STRING_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<String>() {
        			@Override
        			public String execute(Jedis connection) {
        				return connection.setex(key, seconds, value);
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<String> response = pipeline.setex(key, seconds, value);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * SETNX replies 1 when it created the key and 0 when the key already existed, leaving the old
     * value.
     */
    @Override
    public Response<Long> setnx(final String key, final String value)
        throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("setnx : key is null ");
            throw new NullPointerException();
        }
        Request<Long> request = new Request<Long>(key);
        request.requestType = TYPE_LONG_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Long>() {
        			@Override
        			public Long execute(Jedis connection) {
        				return connection.setnx(key, value);
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Long> response = pipeline.setnx(key, value);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * SETRANGE overwrites from offset, padding with zero bytes when offset is past the end, and
     * replies with the new length: "hello" with offset 6 and "x" gives 7.
     */
    @Override
    public Response<Long> setrange(final String key,
        final long offset,
        final String value) throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("setrange : key is null ");
            throw new NullPointerException();
        }
        Request<Long> request = new Request<Long>(key);
        request.requestType = TYPE_LONG_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Long>() {
        			@Override
        			public Long execute(Jedis connection) {
        				return connection.setrange(key, offset, value);
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Long> response = pipeline.setrange(key, offset, value);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * SRANDMEMBER without a count returns one random member without removing it, or null for an
     * empty set.
     */
    @Override
    public Response<String> srandmember(final String key)
        throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("srandmember : key is null ");
            throw new NullPointerException();
        }
        Request<String> request = new Request<String>(key);
        request.requestType = TYPE_STRING_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<String>() {
        			@Override
        			public String execute(Jedis connection) {
        				return connection.srandmember(key);
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<String> response = pipeline.srandmember(key);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * STRLEN: the length of the string value in bytes, 0 for a missing key.
     */
    @Override
    public Response<Long> strlen(final String key)
        throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("strlen : key is null ");
            throw new NullPointerException();
        }
        Request<Long> request = new Request<Long>(key);
        request.requestType = TYPE_LONG_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Long>() {
        			@Override
        			public Long execute(Jedis connection) {
        				return connection.strlen(key);
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Long> response = pipeline.strlen(key);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * ZRANGEBYSCORE with inclusive numeric bounds, in ascending score order; paraArray is left
     * empty.
     */
    @Override
    public Response<Set<String>> zrangeByScore(final String key,
        final double min,
        final double max) throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("zrangeByScore : key is null ");
            throw new NullPointerException();
        }
        Request<Set<String>> request = new Request<Set<String>>(key);
        request.requestType = TYPE_SET_STRING_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Set<String>>() {
        			@Override
        			public Set<String> execute(Jedis connection) {
        				return connection.zrangeByScore(key, min, max);
        			}
        		});
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Set<String>> response = pipeline.zrangeByScore(key, min, max);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * String bounds allow "(" for exclusive ends and "-inf" or "+inf"; "(1" and "+inf" select
     * scores greater than 1.
     */
    @Override
    public Response<Set<String>> zrangeByScore(final String key,
        final String min,
        final String max) throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("zrangeByScore : key is null ");
            throw new NullPointerException();
        }
        Request<Set<String>> request = new Request<Set<String>>(key);
        request.requestType = TYPE_SET_STRING_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Set<String>>() {
        			@Override
        			public Set<String> execute(Jedis connection) {
        				return connection.zrangeByScore(key, min, max);
        			}
        		});
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Set<String>> response = pipeline.zrangeByScore(key, min, max);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * Applies LIMIT offset count after the score filter: offset 10 and count 5 return the 11th to
     * 15th matching members.
     */
    @Override
    public Response<Set<String>> zrangeByScore(final String key,
        final double min,
        final double max,
        final int offset,
        final int count) throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("zrangeByScore : key is null ");
            throw new NullPointerException();
        }
        Request<Set<String>> request = new Request<Set<String>>(key);
        request.requestType = TYPE_SET_STRING_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Set<String>>() {
        			@Override
        			public Set<String> execute(Jedis connection) {
        				return connection.zrangeByScore(key, min, max, offset, count);
        			}
        		});
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Set<String>> response = pipeline.zrangeByScore(key, min, max, offset, count);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * Same range as zrangeByScore, but each result is a Tuple pairing the member with its score,
     * hence the Set<Tuple> invoker for the replay.
     */
    @Override
    public Response<Set<Tuple>> zrangeByScoreWithScores(final String key,
        final double min,
        final double max) throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("zrangeByScoreWithScores : key is null ");
            throw new NullPointerException();
        }
        Request<Set<Tuple>> request = new Request<Set<Tuple>>(key);
        request.requestType = TYPE_SET_TUPLE_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Set<Tuple>>() {
        			@Override
        			public Set<Tuple> execute(Jedis connection) {
        				return connection.zrangeByScoreWithScores(key, min, max);
        			}
        		});
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Set<Tuple>> response = pipeline.zrangeByScoreWithScores(key, min, max);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * Tuple results with LIMIT offset count applied after the score filter.
     */
    @Override
    public Response<Set<Tuple>> zrangeByScoreWithScores(final String key,
        final double min,
        final double max,
        final int offset,
        final int count) throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("zrangeByScoreWithScores : key is null ");
            throw new NullPointerException();
        }
        Request<Set<Tuple>> request = new Request<Set<Tuple>>(key);
        request.requestType = TYPE_SET_TUPLE_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Set<Tuple>>() {
        			@Override
        			public Set<Tuple> execute(Jedis connection) {
        				return connection.zrangeByScoreWithScores(key, min, max,
        						offset, count);
        			}
        		});
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Set<Tuple>> response = pipeline.zrangeByScoreWithScores(key, min, max,
	                offset, count);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * ZREVRANGEBYSCORE takes max before min and returns members from the highest score down;
     * passing min first selects nothing.
     */
    @Override
    public Response<Set<String>> zrevrangeByScore(final String key,
        final double max,
        final double min) throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("zrevrangeByScore : key is null ");
            throw new NullPointerException();
        }
        Request<Set<String>> request = new Request<Set<String>>(key);
        request.requestType = TYPE_SET_STRING_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Set<String>>() {
        			@Override
        			public Set<String> execute(Jedis connection) {
        				return connection.zrevrangeByScore(key, max, min);
        			}
        		});
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Set<String>> response = pipeline.zrevrangeByScore(key, max, min);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * String-bound reverse range: "+inf" and "-inf" as max and min return every member from
     * highest to lowest.
     */
    @Override
    public Response<Set<String>> zrevrangeByScore(final String key,
        final String max,
        final String min) throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("zrevrangeByScore : key is null ");
            throw new NullPointerException();
        }
        Request<Set<String>> request = new Request<Set<String>>(key);
        request.requestType = TYPE_SET_STRING_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Set<String>>() {
        			@Override
        			public Set<String> execute(Jedis connection) {
        				return connection.zrevrangeByScore(key, max, min);
        			}
        		});
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Set<String>> response = pipeline.zrevrangeByScore(key, max, min);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * Reverse score range with LIMIT, where offset counts from the highest matching score.
     */
    @Override
    public Response<Set<String>> zrevrangeByScore(final String key,
        final double max,
        final double min,
        final int offset,
        final int count) throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("zrevrangeByScore : key is null ");
            throw new NullPointerException();
        }
        Request<Set<String>> request = new Request<Set<String>>(key);
        request.requestType = TYPE_SET_STRING_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Set<String>>() {
        			@Override
        			public Set<String> execute(Jedis connection) {
        				return connection.zrevrangeByScore(key, max, min, offset, count);
        			}
        		});
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Set<String>> response = pipeline.zrevrangeByScore(key, max, min, offset, count);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * Reverse score range returning Tuples with scores, highest first.
     */
    @Override
    public Response<Set<Tuple>> zrevrangeByScoreWithScores(final String key,
        final double max,
        final double min) throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("zrevrangeByScoreWithScores : key is null ");
            throw new NullPointerException();
        }
        Request<Set<Tuple>> request = new Request<Set<Tuple>>(key);
        request.requestType = TYPE_SET_TUPLE_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Set<Tuple>>() {
        			@Override
        			public Set<Tuple> execute(Jedis connection) {
        				return connection.zrevrangeByScoreWithScores(key, max, min);
        			}
        		});
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Set<Tuple>> response = pipeline.zrevrangeByScoreWithScores(key, max, min);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * Reverse Tuple range with LIMIT offset count after the score filter.
     */
    @Override
    public Response<Set<Tuple>> zrevrangeByScoreWithScores(final String key,
        final double max,
        final double min,
        final int offset,
        final int count) throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("zrevrangeByScoreWithScores : key is null ");
            throw new NullPointerException();
        }
        Request<Set<Tuple>> request = new Request<Set<Tuple>>(key);
        request.requestType = TYPE_SET_TUPLE_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Set<Tuple>>() {
        			@Override
        			public Set<Tuple> execute(Jedis connection) {
        				return connection.zrevrangeByScoreWithScores(key, max, min,
                            offset, count);
        			}
        		});
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Set<Tuple>> response = pipeline.zrevrangeByScoreWithScores(key, max, min,
	                offset, count);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * ZRANGE by rank WITHSCORES: member-score Tuples in ascending order, with negative ranks
     * counting from the end.
     */
    @Override
    public Response<Set<Tuple>> zrangeWithScores(final String key,
        final long start,
        final long end) throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("zrangeWithScores : key is null ");
            throw new NullPointerException();
        }
        Request<Set<Tuple>> request = new Request<Set<Tuple>>(key);
        request.requestType = TYPE_SET_TUPLE_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Set<Tuple>>() {
        			@Override
        			public Set<Tuple> execute(Jedis connection) {
        				return connection.zrangeWithScores(key, start, end);
        			}
        		});
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Set<Tuple>> response = pipeline.zrangeWithScores(key, start, end);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * ZRANK: the 0-based position by ascending score, or null when the member is absent.
     */
    @Override
    public Response<Long> zrank(final String key, final String member)
        throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("zrank : key is null ");
            throw new NullPointerException();
        }
        Request<Long> request = new Request<Long>(key);
        request.requestType = TYPE_LONG_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Long>() {
        			@Override
        			public Long execute(Jedis connection) {
        				return connection.zrank(key, member);
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Long> response = pipeline.zrank(key, member);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * ZREM of several members in one command, replying with how many existed.
     */
    @Override
    public Response<Long> zrem(final String key, final String... member)
        throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("zrem : key is null ");
            throw new NullPointerException();
        }
        Request<Long> request = new Request<Long>(key);
        request.requestType = TYPE_LONG_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Long>() {
        			@Override
        			public Long execute(Jedis connection) {
        				return connection.zrem(key, member);
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Long> response = pipeline.zrem(key, member);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	logger.error("llen : key is null ");
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * ZREMRANGEBYSCORE with inclusive numeric bounds, replying with the number of members removed.
     */
    @Override
    public Response<Long> zremrangeByScore(final String key,
        final double start,
        final double end) throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("zremrangeByScore : key is null ");
            throw new NullPointerException();
        }
        Request<Long> request = new Request<Long>(key);
        request.requestType = TYPE_LONG_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Long>() {
        			@Override
        			public Long execute(Jedis connection) {
        				return connection.zremrangeByScore(key, start, end);
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Long> response = pipeline.zremrangeByScore(key, start, end);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	logger.error("llen : key is null ");
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * ZREVRANGE by rank from the highest score: 0 and 0 give only the top member. start and end
     * are noted in paraArray.
     */
    @Override
    public Response<Set<String>> zrevrange(final String key,
        final long start,
        final long end) throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("zrevrange : key is null ");
            throw new NullPointerException();
        }
        Request<Set<String>> request = new Request<Set<String>>(key);
        request.requestType = TYPE_SET_STRING_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Set<String>>() {
        			@Override
        			public Set<String> execute(Jedis connection) {
        				return connection.zrevrange(key, start, end);
        			}
        		});
        request.paraArray.add(key);
        request.paraArray.add(start);
        request.paraArray.add(end);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Set<String>> response = pipeline.zrevrange(key, start, end);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * ZREVRANGE WITHSCORES: Tuples from the highest score down.
     */
    @Override
    public Response<Set<Tuple>> zrevrangeWithScores(final String key,
        final long start,
        final long end) throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("zrevrangeWithScores : key is null ");
            throw new NullPointerException();
        }
        Request<Set<Tuple>> request = new Request<Set<Tuple>>(key);
        request.requestType = TYPE_SET_TUPLE_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Set<Tuple>>() {
        			@Override
        			public Set<Tuple> execute(Jedis connection) {
        				return connection.zrevrangeWithScores(key, start, end);
        			}
        		});
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Set<Tuple>> response = pipeline.zrevrangeWithScores(key, start, end);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * ZREVRANK: the position counted from the highest score, so the top member is 0; null when the
     * member is absent.
     */
    @Override
    public Response<Long> zrevrank(final String key, final String member)
        throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("zrevrank : key is null ");
            throw new NullPointerException();
        }
        Request<Long> request = new Request<Long>(key);
        request.requestType = TYPE_LONG_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Long>() {
        			@Override
        			public Long execute(Jedis connection) {
        				return connection.zrevrank(key, member);
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Long> response = pipeline.zrevrank(key, member);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * ZSCORE as a Double, or null when the member is absent.
     */
    @Override
    public Response<Double> zscore(final String key, final String member)
        throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("zscore : key is null ");
            throw new NullPointerException();
        }
        Request<Double> request = new Request<Double>(key);
        request.requestType = TYPE_DOUBLE_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Double>() {
        			@Override
        			public Double execute(Jedis connection) {
        				return connection.zscore(key, member);
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Double> response = pipeline.zscore(key, member);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	logger.error("llen : key is null ");
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * ZLEXCOUNT counts members between lexicographic bounds, which need a "[" or "(" prefix or are
     * "-" or "+"; the ordering applies when all members share one score.
     */
    @Override
    public Response<Long> zlexcount(final String key,
        final String min,
        final String max) throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("zlexcount : key is null ");
            throw new NullPointerException();
        }
        Request<Long> request = new Request<Long>(key);
        request.requestType = TYPE_LONG_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Long>() {
        			@Override
        			public Long execute(Jedis connection) {
        				return connection.zlexcount(key, min, max);
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Long> response = pipeline.zlexcount(key, min, max);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * ZRANGEBYLEX with lexicographic bounds: "[a" and "(c" select members from a up to, but not
     * including, c.
     */
    @Override
    public Response<Set<String>> zrangeByLex(final String key,
        final String min,
        final String max) throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("zrangeByLex : key is null ");
            throw new NullPointerException();
        }
        Request<Set<String>> request = new Request<Set<String>>(key);
        request.requestType = TYPE_SET_STRING_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Set<String>>() {
        			@Override
        			public Set<String> execute(Jedis connection) {
        				return connection.zrangeByLex(key, min, max);
        			}
        		});
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Set<String>> response = pipeline.zrangeByLex(key, min, max);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * Lexicographic range with LIMIT offset count applied after the bound filter.
     */
    @Override
    public Response<Set<String>> zrangeByLex(final String key,
        final String min,
        final String max,
        final int offset,
        final int count) throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("zrangeByLex : key is null ");
            throw new NullPointerException();
        }
        Request<Set<String>> request = new Request<Set<String>>(key);
        request.requestType = TYPE_SET_STRING_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Set<String>>() {
        			@Override
        			public Set<String> execute(Jedis connection) {
        				return connection.zrangeByLex(key, min, max, offset, count);
        			}
        		});
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Set<String>> response = pipeline.zrangeByLex(key, min, max, offset, count);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * Reverse lexicographic range with max first: "+" and "-" return all members in descending
     * order.
     */
    @Override
    public Response<Set<String>> zrevrangeByLex(final String key,
        final String max,
        final String min) throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("zrevrangeByLex : key is null ");
            throw new NullPointerException();
        }
        Request<Set<String>> request = new Request<Set<String>>(key);
        request.requestType = TYPE_SET_STRING_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Set<String>>() {
        			@Override
        			public Set<String> execute(Jedis connection) {
        				return connection.zrevrangeByLex(key, max, min);
        			}
        		});
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Set<String>> response = pipeline.zrevrangeByLex(key, max, min);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * Reverse lexicographic range with LIMIT offset count.
     */
    @Override
    public Response<Set<String>> zrevrangeByLex(final String key,
        final String max,
        final String min,
        final int offset,
        final int count) throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("zrevrangeByLex : key is null ");
            throw new NullPointerException();
        }
        Request<Set<String>> request = new Request<Set<String>>(key);
        request.requestType = TYPE_SET_STRING_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Set<String>>() {
        			@Override
        			public Set<String> execute(Jedis connection) {
        				return connection.zrevrangeByLex(key, max, min, offset,
                                count);
        			}
        		});
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Set<String>> response = pipeline.zrevrangeByLex(key, max, min,
	                offset, count);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * ZREMRANGEBYLEX removes the members within the lexicographic bounds and replies with how many
     * were removed.
     */
    @Override
    public Response<Long> zremrangeByLex(final String key,
        final String start,
        final String end) throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("zremrangeByLex : key is null ");
            throw new NullPointerException();
        }
        Request<Long> request = new Request<Long>(key);
        request.requestType = TYPE_LONG_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Long>() {
        			@Override
        			public Long execute(Jedis connection) {
        				return connection.zremrangeByLex(key, start, end);
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Long> response = pipeline.zremrangeByLex(key, start, end);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * BITCOUNT over the whole string: the number of set bits, 0 for a missing key.
     */
    @Override
    public Response<Long> bitcount(final String key)
        throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("bitcount : key is null ");
            throw new NullPointerException();
        }
        Request<Long> request = new Request<Long>(key);
        request.requestType = TYPE_LONG_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Long>() {
        			@Override
        			public Long execute(Jedis connection) {
        				return connection.bitcount(key);
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Long> response = pipeline.bitcount(key);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * BITCOUNT limited to bytes start through end inclusive; the offsets count bytes, not bits.
     */
    @Override
    public Response<Long> bitcount(final String key,
        final long start,
        final long end) throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("bitcount : key is null ");
            throw new NullPointerException();
        }
        Request<Long> request = new Request<Long>(key);
        request.requestType = TYPE_LONG_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Long>() {
        			@Override
        			public Long execute(Jedis connection) {
        				return connection.bitcount(key, start, end);
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Long> response = pipeline.bitcount(key, start, end);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * PFADD adds elements to a HyperLogLog and replies 1 if its estimate changed, 0 otherwise.
     */
    @Override
    public Response<Long> pfadd(final String key, final String... elements)
        throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("pfadd : key is null ");
            throw new NullPointerException();
        }
        Request<Long> request = new Request<Long>(key);
        request.requestType = TYPE_LONG_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Long>() {
        			@Override
        			public Long execute(Jedis connection) {
        				return connection.pfadd(key, elements);
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Long> response = pipeline.pfadd(key, elements);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * PFCOUNT of one key: the approximate number of distinct elements added.
     */
    @Override
    public Response<Long> pfcount(final String key)
        throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("pfcount : key is null ");
            throw new NullPointerException();
        }
        Request<Long> request = new Request<Long>(key);
        request.requestType = TYPE_LONG_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Long>() {
        			@Override
        			public Long execute(Jedis connection) {
        				return connection.pfcount(key);
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Long> response = pipeline.pfcount(key);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * PTTL in milliseconds, with -1 for no expiry and -2 for a missing key.
     */
    @Override
    public Response<Long> pttl(final String key)
        throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("pttl : key is null ");
            throw new NullPointerException();
        }
        Request<Long> request = new Request<Long>(key);
        request.requestType = TYPE_LONG_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Long>() {
        			@Override
        			public Long execute(Jedis connection) {
        				return connection.pttl(key);
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Long> response = pipeline.pttl(key);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * RESTORE recreates the key from bytes produced by DUMP, with ttl in milliseconds and 0 for
     * none; an existing key makes the reply an error.
     */
    @Override
    public Response<String> restore(final String key,
        final int ttl,
        final byte[] serializedValue) throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("restore : key is null ");
            throw new NullPointerException();
        }
        Request<String> request = new Request<String>(key);
        request.requestType = TYPE_STRING_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<String>() {
        			@Override
        			public String execute(Jedis connection) {
        				return connection.restore(key, ttl, serializedValue);
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<String> response = pipeline.restore(key, ttl, serializedValue);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * INCRBYFLOAT adds a floating-point increment, starting from 0 for a missing key, and the
     * reply becomes a Double. paraArray is left empty.
     */
    @Override
    public Response<Double> incrByFloat(final String key,
        final double increment) throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("incrByFloat : key is null ");
            throw new NullPointerException();
        }
        Request<Double> request = new Request<Double>(key);
        request.requestType = TYPE_DOUBLE_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Double>() {
        			@Override
        			public Double execute(Jedis connection) {
        				return connection.incrByFloat(key, increment);
        			}
        		});
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Double> response = pipeline.incrByFloat(key, increment);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * Deprecated PSETEX with an int expiry: the value and its millisecond expiry are set in one
     * command.
     */
    @Override
    @Deprecated
    public Response<String> psetex(final String key,
        final int milliseconds,
        final String value) throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("psetex : key is null ");
            throw new NullPointerException();
        }
        Request<String> request = new Request<String>(key);
        request.requestType = TYPE_STRING_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<String>() {
        			@Override
        			public String execute(Jedis connection) {
        				return connection.psetex(key, milliseconds, value);
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<String> response = pipeline.psetex(key, milliseconds, value);
	        saveResponse(key, request, response);
	        return response;
        }catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * PSETEX with a long millisecond expiry; otherwise the same as the int overload.
     */
    @Override
    @Deprecated
    public Response<String> psetex(final String key,
        final long milliseconds,
        final String value) throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("psetex : key is null ");
            throw new NullPointerException();
        }
        Request<String> request = new Request<String>(key);
        request.requestType = TYPE_STRING_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<String>() {
        			@Override
        			public String execute(Jedis connection) {
        				return connection.psetex(key, milliseconds, value);
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<String> response = pipeline.psetex(key, milliseconds, value);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * SET with only a condition from setParams(nxxx): "XX" writes only over an existing key, "NX"
     * only writes a missing one, and any other text writes unconditionally.
     */
    @Override
    public Response<String> set(final String key,
        final String value,
        final String nxxx) throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("set : key is null ");
            throw new NullPointerException();
        }
        Request<String> request = new Request<String>(key);
        request.requestType = TYPE_STRING_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<String>() {
        			@Override
        			public String execute(Jedis connection) {
        				return connection.set(key, value, setParams(nxxx));
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<String> response = pipeline.set(key, value, setParams(nxxx));
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * int-time overload of the conditional SET. time is widened to long for setParams, so ("XX",
     * "PX", 250) updates an existing key with a 250 ms expiry.
     */
    @Override
    public Response<String> set(final String key,
        final String value,
        final String nxxx,
        final String expx,
        final int time) throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("set : key is null ");
            throw new NullPointerException();
        }
        Request<String> request = new Request<String>(key);
        request.requestType = TYPE_STRING_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<String>() {
        			@Override
        			public String execute(Jedis connection) {
        				return connection.set(key, value,
                            setParams(nxxx, expx, time));
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<String> response = pipeline.set(key, value, setParams(nxxx, expx, time));
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
        
    }
    
    /**
     * EVAL of a script with no keys. The script text itself is hashed to pick a master, so
     * identical scripts always run on the same node, and syncAndReturn must be given the script
     * text to find the reply.
     */
    @Override
    public Response<Object> eval(final String script)
        throws NullPointerException, BatchException {
        if (null == script) {
            logger.error("eval : script is null ");
            throw new NullPointerException();
        }
        Request<Object> request = new Request<Object>(script);
        request.requestType = TYPE_OBJECT_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Object>() {
        			@Override
        			public Object execute(Jedis connection) {
        				return connection.eval(script);
        			}
        		});
        request.paraArray.add(script);
        checkAndSync();
        Pipeline pipeline = getPipeline(script);
        try {
	        Response<Object> response = pipeline.eval(script);
	        saveResponse(script, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * EVAL routed by its key list: all keys must hash to one slot or getPipeline throws
     * BatchException, and an empty list also throws. keys.size() is read before any check, so keys
     * must be non-null. The record key is the script text.
     */
    @Override
    public Response<Object> eval(final String script,
        final List<String> keys,
        final List<String> args) throws NullPointerException, BatchException {
        if (null == script) {
            logger.error("eval : script is null ");
            throw new NullPointerException();
        }
        Request<Object> request = new Request<Object>(script);
        request.requestType = TYPE_OBJECT_INVOKER.execute(connectionHandler, maxRedirections, 
        		new JedisClusterOperation<Object>() {
        			@Override
        			public Object execute(Jedis connection) {
        				return connection.eval(script, keys, args);
        			}
        		});
        request.paraArray.add(script);
        checkAndSync();
        // The key list goes to getPipeline as an array with keyCount equal to its size, so every
        // key is checked against the slot of the first.
        Pipeline pipeline = getPipeline(keys.size(),
                keys.toArray(new String[keys.size()]));
        try {
	        Response<Object> response = pipeline.eval(script, keys, args);
	        saveResponse(script, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * EVAL where the first numKeys of args are keys and decide the slot: numKeys 1 with args
     * {"{t}k", "v"} routes by "{t}k". With numKeys 0 but some args, args[0] still chooses the
     * slot.
     */
    @Override
    public Response<Object> eval(final String script,
        final int numKeys,
        final String... args) throws NullPointerException, BatchException {
        if (null == script) {
            logger.error("eval : script is null ");
            throw new NullPointerException();
        }
        Request<Object> request = new Request<Object>(script);
        request.requestType = TYPE_OBJECT_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Object>() {
        			@Override
        			public Object execute(Jedis connection) {
        				return connection.eval(script, numKeys, args);
        			}
        		});
        request.paraArray.add(script);
        checkAndSync();
        Pipeline pipeline = getPipeline(numKeys, args);
        try {
	        Response<Object> response = pipeline.eval(script, numKeys, args);
	        saveResponse(script, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * EVALSHA with no keys, routed and recorded by the SHA text passed as script; a script not
     * loaded on that master gives a NOSCRIPT error reply.
     */
    @Override
    public Response<Object> evalsha(final String script)
        throws NullPointerException, BatchException {
        if (null == script) {
            logger.error("evalsha : script is null ");
            throw new NullPointerException();
        }
        Request<Object> request = new Request<Object>(script);
        request.requestType = TYPE_OBJECT_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Object>() {
        			@Override
        			public Object execute(Jedis connection) {
        				return connection.evalsha(script);
        			}
        		});
        request.paraArray.add(script);
        checkAndSync();
        Pipeline pipeline = getPipeline(script);
        try {
	        Response<Object> response = pipeline.evalsha(script);
	        saveResponse(script, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * EVALSHA routed by its key list under the same single-slot rule as the key-list eval. The
     * reply is recorded under the SHA, and paraArray is left empty.
     */
    @Override
    public Response<Object> evalsha(final String sha1,
        final List<String> keys,
        final List<String> args) throws NullPointerException, BatchException {
        if (null == sha1) {
            logger.error("evalsha : sha1 is null ");
            throw new NullPointerException();
        }
        Request<Object> request = new Request<Object>(sha1);
        request.requestType = TYPE_OBJECT_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Object>() {
        			@Override
        			public Object execute(Jedis connection) {
        				return connection.evalsha(sha1, keys, args);
        			}
        		});
        checkAndSync();
        Pipeline pipeline = getPipeline(keys.size(),
                keys.toArray(new String[keys.size()]));
        try {
	        Response<Object> response = pipeline.evalsha(sha1, keys, args);
	        saveResponse(sha1, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * EVALSHA where the first numKeys args are keys and decide the slot; the reply is recorded
     * under the SHA.
     */
    @Override
    public Response<Object> evalsha(final String sha1,
        final int numKeys,
        final String... args) throws NullPointerException, BatchException {
        if (null == sha1) {
            logger.error("evalsha : sha1 is null ");
            throw new NullPointerException();
        }
        Request<Object> request = new Request<Object>(sha1);
        request.requestType = TYPE_OBJECT_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Object>() {
        			@Override
        			public Object execute(Jedis connection) {
        				return connection.evalsha(sha1, numKeys, args);
        			}
        		});
        checkAndSync();
        Pipeline pipeline = getPipeline(numKeys, args);
        try {
	        Response<Object> response = pipeline.evalsha(sha1, numKeys, args);
	        saveResponse(sha1, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * DUMP returns the value serialized as bytes, or null for a missing key; restore accepts these
     * bytes.
     */
    @Override
    public Response<byte[]> dump(final String key)
        throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("dump : key is null ");
            throw new NullPointerException();
        }
        Request<byte[]> request = new Request<byte[]>(key);
        request.requestType = TYPE_BYTE_ARR_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<byte[]>() {
        			@Override
        			public byte[] execute(Jedis connection) {
        				return connection.dump(key);
        			}
        		});
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<byte[]> response = pipeline.dump(key);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * MIGRATE goes to the key's master and moves the key to host:port in destinationDb, with
     * timeout in milliseconds; the reply is "OK" or "NOKEY". Only key is null-checked.
     */
    @Override
    public Response<String> migrate(final String host,
        final int port,
        final String key,
        final int destinationDb,
        final int timeout) throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("migrate : key is null ");
            throw new NullPointerException();
        }
        Request<String> request = new Request<String>(key);
        request.requestType = TYPE_STRING_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<String>() {
        			@Override
        			public String execute(Jedis connection) {
        				return connection.migrate(host, port, key, destinationDb, timeout);
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<String> response = pipeline.migrate(host, port, key, destinationDb,
	                timeout);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * OBJECT REFCOUNT of the value stored at key, or null for a missing key.
     */
    @Override
    public Response<Long> objectRefcount(final String key)
        throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("objectRefcount : key is null ");
            throw new NullPointerException();
        }
        Request<Long> request = new Request<Long>(key);
        request.requestType = TYPE_LONG_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Long>() {
        			@Override
        			public Long execute(Jedis connection) {
        				return connection.objectRefcount(key);
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Long> response = pipeline.objectRefcount(key);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * OBJECT ENCODING: the name of the internal representation, such as "int" or "embstr".
     */
    @Override
    public Response<String> objectEncoding(final String key)
        throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("objectEncoding : key is null ");
            throw new NullPointerException();
        }
        Request<String> request = new Request<String>(key);
        request.requestType = TYPE_STRING_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<String>() {
        			@Override
        			public String execute(Jedis connection) {
        				return connection.objectEncoding(key);
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<String> response = pipeline.objectEncoding(key);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * OBJECT IDLETIME: seconds since the key was last read or written.
     */
    @Override
    public Response<Long> objectIdletime(final String key)
        throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("objectIdletime : key is null ");
            throw new NullPointerException();
        }
        Request<Long> request = new Request<Long>(key);
        request.requestType = TYPE_LONG_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Long>() {
        			@Override
        			public Long execute(Jedis connection) {
        				return connection.objectIdletime(key);
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Long> response = pipeline.objectIdletime(key);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * Deprecated int overload of pexpire; it queues the same PEXPIRE as the long one.
     */
    @Deprecated
    @Override
    public Response<Long> pexpire(final String key,
        final int milliseconds) throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("pexpire : key is null ");
            throw new NullPointerException();
        }
        Request<Long> request = new Request<Long>(key);
        request.requestType = TYPE_LONG_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Long>() {
        			@Override
        			public Long execute(Jedis connection) {
        				return connection.pexpire(key, milliseconds);
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Long> response = pipeline.pexpire(key, milliseconds);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * Deprecated ZREMRANGEBYSCORE with string bounds, allowing "(" exclusive ends and infinities.
     */
    @Deprecated
    @Override
    public Response<Long> zremrangeByScore(final String key,
        final String start,
        final String end) throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("zremrangeByScore : key is null ");
            throw new NullPointerException();
        }
        Request<Long> request = new Request<Long>(key);
        request.requestType = TYPE_LONG_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Long>() {
        			@Override
        			public Long execute(Jedis connection) {
        				return connection.zremrangeByScore(key, start, end);
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Long> response = pipeline.zremrangeByScore(key, start, end);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * Reverse Tuple range with string bounds and LIMIT offset count.
     */
    @Override
    public Response<Set<Tuple>> zrevrangeByScoreWithScores(final String key,
        final String max,
        final String min,
        final int offset,
        final int count) throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("zrevrangeByScoreWithScores : key is null ");
            throw new NullPointerException();
        }
        Request<Set<Tuple>> request = new Request<Set<Tuple>>(key);
        request.requestType = TYPE_SET_TUPLE_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Set<Tuple>>() {
        			@Override
        			public Set<Tuple> execute(Jedis connection) {
        				return connection.zrevrangeByScoreWithScores(key, max, min,
                            offset, count);
        			}
        		});
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Set<Tuple>> response = pipeline.zrevrangeByScoreWithScores(key, max, min,
	                offset, count);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * Reverse Tuple range with string bounds such as "+inf" and "(5".
     */
    @Override
    public Response<Set<Tuple>> zrevrangeByScoreWithScores(final String key,
        final String max,
        final String min) throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("zrevrangeByScoreWithScores : key is null ");
            throw new NullPointerException();
        }
        Request<Set<Tuple>> request = new Request<Set<Tuple>>(key);
        request.requestType = TYPE_SET_TUPLE_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Set<Tuple>>() {
        			@Override
        			public Set<Tuple> execute(Jedis connection) {
        				return connection.zrevrangeByScoreWithScores(key, max, min);
        			}
        		});
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Set<Tuple>> response = pipeline.zrevrangeByScoreWithScores(key, max, min);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * Reverse member range with string bounds and LIMIT offset count.
     */
    @Override
    public Response<Set<String>> zrevrangeByScore(final String key,
        final String max,
        final String min,
        final int offset,
        final int count) throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("zrevrangeByScore : key is null ");
            throw new NullPointerException();
        }
        Request<Set<String>> request = new Request<Set<String>>(key);
        request.requestType = TYPE_SET_STRING_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Set<String>>() {
        			@Override
        			public Set<String> execute(Jedis connection) {
        				return connection.zrevrangeByScore(key, max, min, offset,
                            count);
        			}
        		});
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Set<String>> response = pipeline.zrevrangeByScore(key, max, min, offset,
	                count);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * Ascending Tuple range with string bounds and LIMIT offset count.
     */
    @Override
    public Response<Set<Tuple>> zrangeByScoreWithScores(final String key,
        final String min,
        final String max,
        final int offset,
        final int count) throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("zrangeByScoreWithScores : key is null ");
            throw new NullPointerException();
        }
        Request<Set<Tuple>> request = new Request<Set<Tuple>>(key);
        request.requestType = TYPE_SET_TUPLE_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Set<Tuple>>() {
        			@Override
        			public Set<Tuple> execute(Jedis connection) {
        				return connection.zrangeByScoreWithScores(key, min, max,
                            offset, count);
        			}
        		});
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Set<Tuple>> response = pipeline.zrangeByScoreWithScores(key, min, max,
	                offset, count);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * Ascending Tuple range with string bounds, such as "-inf" and "(10" for scores below 10.
     */
    @Override
    public Response<Set<Tuple>> zrangeByScoreWithScores(final String key,
        final String min,
        final String max) throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("zrangeByScoreWithScores : key is null ");
            throw new NullPointerException();
        }
        Request<Set<Tuple>> request = new Request<Set<Tuple>>(key);
        request.requestType = TYPE_SET_TUPLE_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Set<Tuple>>() {
        			@Override
        			public Set<Tuple> execute(Jedis connection) {
        				return connection.zrangeByScoreWithScores(key, min, max);
        			}
        		});
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Set<Tuple>> response = pipeline.zrangeByScoreWithScores(key, min, max);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * Ascending member range with string bounds and LIMIT offset count.
     */
    @Override
    public Response<Set<String>> zrangeByScore(final String key,
        final String min,
        final String max,
        final int offset,
        final int count) throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("zrangeByScore : key is null ");
            throw new NullPointerException();
        }
        Request<Set<String>> request = new Request<Set<String>>(key);
        request.requestType = TYPE_SET_STRING_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Set<String>>() {
        			@Override
        			public Set<String> execute(Jedis connection) {
        				return connection.zrangeByScore(key, min, max, offset, count);
        			}
        		});
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Set<String>> response = pipeline.zrangeByScore(key, min, max, offset, count);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * SRANDMEMBER with count: a positive count gives up to count distinct members, and a negative
     * one gives the absolute value of count members that may repeat. Nothing is removed.
     */
    @Override
    public Response<List<String>> srandmember(final String key, final int count)
        throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("srandmember : key is null ");
            throw new NullPointerException();
        }
        Request<List<String>> request = new Request<List<String>>(key);
        request.requestType = TYPE_LIST_STRING_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<List<String>>() {
        			@Override
        			public List<String> execute(Jedis connection) {
        				return connection.srandmember(key, count);
        			}
        		});
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<List<String>> response = pipeline.srandmember(key, count);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * BITPOS: the position of the first bit equal to value, or -1 when looking for a 1 that does
     * not occur.
     */
    @Override
    public Response<Long> bitpos(final String key, final boolean value)
        throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("bitpos : key is null ");
            throw new NullPointerException();
        }
        Request<Long> request = new Request<Long>(key);
        request.requestType = TYPE_LONG_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Long>() {
        			@Override
        			public Long execute(Jedis connection) {
        				return connection.bitpos(key, value);
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Long> response = pipeline.bitpos(key, value);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * BITPOS with optional BitPosParams. A null params falls back to the two-argument form, both
     * in the queued command and in the replay operation, so both always send the same command.
     */
    @Override
    public Response<Long> bitpos(final String key,
        final boolean value,
        final BitPosParams params) throws NullPointerException, BatchException {
        if (null == key) {
            logger.error("bitpos : key is null ");
            throw new NullPointerException();
        }
        Request<Long> request = new Request<Long>(key);
        request.requestType = TYPE_LONG_INVOKER.execute(connectionHandler, maxRedirections,
        		new JedisClusterOperation<Long>() {
        			@Override
        			public Long execute(Jedis connection) {
        				return params == null ? connection.bitpos(key, value)
        						: connection.bitpos(key, value, params);
        			}
        		});
        request.paraArray.add(key);
        checkAndSync();
        Pipeline pipeline = getPipeline(key);
        try {
	        Response<Long> response = params == null ? pipeline.bitpos(key, value)
	                : pipeline.bitpos(key, value, params);
	        saveResponse(key, request, response);
	        return response;
        } catch (Exception e) {
        	sendToRebuild();
        	throw new BatchException(e.getMessage(), e.getCause());
        }
    }
}
