/*
 * Keeps permanent key-value configuration in a file. persistKv writes key=value lines to
 * persistkv.conf in the configured directory. init replays that file into the data store by
 * submitting each pair as an ADD write, making up to five attempts. The replay runs on a
 * single-thread pool, but init blocks on its Future, so init returns only after loading has
 * succeeded, failed or thrown. An attempt succeeds only if every pair's write reports synced.
 */
package com.huawei.raft.server.core.service.impl;

import com.huawei.aamonitor.exception.FileException;
import com.huawei.aamonitor.util.consts.AAMConst;
import com.huawei.controller.dr.core.raft.bean.DataOperation;
import com.huawei.controller.dr.core.raft.bean.message.RaftRequest;
import com.huawei.raft.bean.etcdbean.EtcdNode;
import com.huawei.raft.server.core.service.InitStoppableService;
import com.huawei.raft.server.core.service.bean.DataEntry;
import com.huawei.raft.thread.HaMonitorExecutorServiceUtil;
import com.huawei.raft.thread.abortpolicyparams.AbortSinglePoolParams;
import com.huawei.raft.utils.StringPureUtils;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * service used to persist and load persistence kv configure in the file.
 *
 */
public enum  PersistenceServiceImpl implements InitStoppableService {
    /**
     * instance for PersistenceServiceImpl
     */
    INSTANCE;

    private static final Logger LOGGER = LoggerFactory.getLogger(PersistenceServiceImpl.class);
    private static final String AAM_PATH = AAMConst.PERSIST_KV_FILE_PATH;
    private static final String PERSIST_KV_FILE_NAME = "persistkv.conf";
    /**
     * Number of load attempts; they run one after another with no delay between them.
     */
    private static final int MAX_TIME_TRY_LOAD = 5;

    private ThreadPoolExecutor executorService;

    /**
     * thread to load permanent conf from file when becoming leader,
     * return true to indicate success and false to indicate failed.
     */
    private class PermConfThread implements Callable<Boolean> {
        @Override
        public Boolean call() {
            // The attempt number in the log starts at 0.
            for (int ind = 0; ind < MAX_TIME_TRY_LOAD; ind++) {
                if (loadKvFromConf()) {
                    LOGGER.info("succeeded to load persistent conf when becoming leader.");
                    return true;
                }
                LOGGER.error("failed to load persistent conf : time [{}]", ind);
            }
            LOGGER.error("failed to load persistent conf when becoming leader.");
            return false;
        }
    }

    @Override
    public void init() {
        executorService = HaMonitorExecutorServiceUtil.getThreadPoolByName(
                new AbortSinglePoolParams(PermConfThread.class.getSimpleName()));
        // get blocks the caller of init until the load finishes; exceptions are logged and not
        // rethrown.
        Future<Boolean> permLoadResFuture = executorService.submit(new PermConfThread());
        try {
            LOGGER.info("perm load result is : [{}]", permLoadResFuture.get());
        } catch (InterruptedException | ExecutionException e) {
            LOGGER.error("perm load failed due to exception:[{}]", e.getClass().getSimpleName());
        }
    }

    @Override
    public void stop() {
        stopThreadPool(executorService, PermConfThread.class.getSimpleName());
        LOGGER.info("PersistenceServiceImpl is stopped");
    }

    private boolean loadKvFromConf() {
        try {
            // The file is read into a map of keys to values; a NoSuchFieldException from the read
            // counts as a failed attempt.
            Map<String, String> kvPairs = StringPureUtils.getFileContentByMap(AAM_PATH + "/" + PERSIST_KV_FILE_NAME);
            LOGGER.info("persistent kv pairs are: [{}]", kvPairs.keySet());
            // allMatch stops at the first write that is not synced, so pairs already written stay
            // written and the next attempt sends them again; an empty map counts as success.
            return kvPairs.entrySet().stream().allMatch(entry -> {
                RaftRequest singleRaftRequest =
                        new RaftRequest(StringPureUtils.toJsonString(new DataEntry(entry.getKey(), entry.getValue())),
                                DataOperation.ADD);
                // Each write waits for its own result, so the pairs are written one at a time.
                return DataHandleServiceImpl.INSTANCE.waitForWriteHandle(singleRaftRequest).getIsSynced();
            });
        } catch (NoSuchFieldException e) {
            LOGGER.error("failed to load kv from conf");
            return false;
        }
    }

    /**
     * persist kv in file.
     *
     * @param etcdNode instance to be written to file
     * @return whether the kv pair is saved
     */
    public boolean persistKv(EtcdNode etcdNode) {
        String key = etcdNode.getKey();
        String value = etcdNode.getValue();
        // The line is stored as key=value, so a key containing '=' would blur where the key ends
        // and the value begins.
        if (notValidKey(key)) {
            LOGGER.error("failed to save persistent conf [{}]:[{}] due to illegal key", key, value);
            return false;
        }
        String content = key + "=" + value;
        try {
            StringPureUtils.addStringToFile(AAM_PATH, PERSIST_KV_FILE_NAME, content);
        } catch (FileException e) {
            LOGGER.error("failed to save persistent conf [{}]:[{}]", key, value);
            return false;
        }
        LOGGER.info("succeeded to save persistent conf [{}]:[{}]", key, value);
        return true;
    }

    private boolean notValidKey(String key) {
        // Only '=' is checked; any other character is accepted.
        return key.contains("=");
    }
}
