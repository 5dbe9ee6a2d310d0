/*
 * Command-line helper that connects to the etcd store through a RaftRequestClient and performs one
 * operation chosen by the flag at args[2]. runAAmonitorEtcdClient checks the argument count, runs
 * the SSL setup from LocalConfigs, creates the client into the shared static field, and then hands
 * off to handleEtcdRequest, which sends each flag to its own handler. Each handler checks its own
 * minimum argument count, prints results through SystemToolUtil, and closes the shared client in a
 * finally block, so one client serves one request per run. Handlers return true on success, and
 * the five read handlers also return true when the store reports KEY_NOT_FOUND.
 */
package com.huawei.aamonitor.client;

import com.huawei.aamonitor.server.config.LocalConfigs;
import com.huawei.aamonitor.util.SystemToolUtil;
import com.huawei.aamonitor.util.log.LogbackUtil;
import com.huawei.raft.bean.etcdbean.EtcdNode;
import com.huawei.raft.bean.etcdbean.EtcdResult;
import com.huawei.raft.bean.etcdbean.exception.EtcdErrorCode;
import com.huawei.raft.bean.etcdbean.exception.EtcdException;
import com.huawei.raft.client.interfaces.IClient;
import com.huawei.raft.client.outer.RaftRequestClient;
import com.huawei.raft.utils.EtcdNodeUtils;
import com.huawei.raft.utils.StringPureUtils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.Logger;

public final class AAmonitorEtcdClient {
    private static final Logger LOGGER = LogbackUtil.getInstance();

    /**
     * Positions 0 and 1 of args are not read here; the action flag sits at index 2.
     */
    private static final int ARGS_FLAG_INDEX = 2;

    /**
     * Minimum count for flag-only actions: three values, at indices 0 to 2.
     */
    private static final int DEFAULT_OPT_ARGS_LENGTH = 3;

    /**
     * --get and --list need a fourth value, the key or directory at index 3.
     */
    private static final int PRINT_ARGS_LENGTH = 4;

    /**
     * --set needs a key and value at indices 3 and 4; a sixth value, if present, is read as the
     * TTL at index 5.
     */
    private static final int RECORD_ARGS_LENGTH = 5;

    private static final int ARGS_KEY_INDEX = 3;

    private static final int ARGS_VAL_INDEX = 4;

    private static final int ARGS_TTL_INDEX = 5;

    /**
     * Shared client set by createEtcdClient and closed by each handler after its single request,
     * so handlers may only run after runAAmonitorEtcdClient has created it.
     */
    private static IClient etcdClient;

    private AAmonitorEtcdClient() {

    }

    /**
     * Returns false at the first failed step: fewer than three args, SSL setup, or no connection;
     * otherwise it returns the handler's result. SSL setup runs before the client is created.
     */
    public static boolean runAAmonitorEtcdClient(String... args) {
        if (!checkArgsLength(args.length, DEFAULT_OPT_ARGS_LENGTH)) {
            return false;
        }

        if (!LocalConfigs.initSsl()) {
            SystemToolUtil.println("init localconfig failed.");
            return false;
        }

        if (!createEtcdClient()) {
            SystemToolUtil.println("initEtcdClient failed.");
            LOGGER.error("initEtcdClient failed.");
            return false;
        }
        String flag = args[ARGS_FLAG_INDEX];
        return handleEtcdRequest(flag, args);
    }

    /**
     * An unknown flag prints a message and returns false without issuing any request.
     */
    private static boolean handleEtcdRequest(String flag, String[] args) {
        switch (flag) {
            case "--set":
                LOGGER.info("--set action");
                return recordKv(args);
            case "--get":
                LOGGER.info("--get action");
                return printKv(args);
            case "--list":
                LOGGER.info("--list action");
                return listKv(args);
            case "--members":
                LOGGER.info("--members action");
                return listMembers(args);
            case "--version":
                LOGGER.info("--version action");
                return version(args);
            case "--allNodes":
                LOGGER.info("--allNodes action");
                return allNodes(args);
            case "--allTtls":
                LOGGER.info("--allTtls action");
                return allTtls(args);
            case "--expiration":
                LOGGER.info("--expiration action");
                return expirationLog(args);
            default:
                LOGGER.info("--unkown action:{}", flag);
                SystemToolUtil.println("unkown flag:" + flag);
                return false;
        }
    }

    /**
     * Treats the connection as working when version() returns a non-empty string; an empty string
     * counts as failure.
     */
    private static boolean createEtcdClient() {
        etcdClient = new RaftRequestClient();
        if (!etcdClient.version().isEmpty()) {
            SystemToolUtil.println("connection with etcd server is OK.");
            LOGGER.warn("connection with etcd server is OK.");
            return true;
        }
        return false;
    }

    /**
     * Example: args {a, b, --set, /k, v, 30} stores /k=v with ttl 30, while with only five args
     * ttl stays null. A non-numeric TTL raises NumberFormatException, which is reported the same
     * way as a store failure.
     */
    private static boolean recordKv(String[] args) {
        if (!checkArgsLength(args.length, RECORD_ARGS_LENGTH)) {
            return false;
        }
        String key = args[ARGS_KEY_INDEX];
        String val = args[ARGS_VAL_INDEX];
        try {
            Integer ttl = null;

            // Only a sixth argument carries a TTL.
            if (args.length > RECORD_ARGS_LENGTH) {
                ttl = Integer.valueOf(args[ARGS_TTL_INDEX]);
            }

            LOGGER.warn("recordKv, key:{}, value:{}", key, val);
            etcdClient.set(key, val, ttl, true);
            return true;
        } catch (EtcdException | NumberFormatException e) {
            String errorMsg = "set failed. key=" + key + ", value=" + val + e.getClass()
                    .getSimpleName();
            SystemToolUtil.println(errorMsg);
            LOGGER.error(errorMsg);
            return false;
        } finally {
            closeClient();
        }
    }

    /**
     * An IOException from close is logged and swallowed, so the handler's own result is still
     * returned.
     */
    private static void closeClient() {
        try {
            etcdClient.close();
        } catch (IOException e) {
            LOGGER.error("close etcdClient failed");
        }
    }

    /**
     * Prints the value only when both the result and its node are present; a missing node still
     * returns true. KEY_NOT_FOUND is reported but counts as success.
     */
    private static boolean printKv(String[] args) {
        if (!checkArgsLength(args.length, PRINT_ARGS_LENGTH)) {
            return false;
        }
        String key = args[ARGS_KEY_INDEX];
        try {
            LOGGER.warn("printKv, key:{}", key);
            EtcdResult ret = etcdClient.get(key);
            if ((ret != null) && (ret.getNode() != null)) {
                LOGGER.warn("printKv, key:{}, value:{}", key, ret.getNode()
                        .getValue());
                SystemToolUtil.println(ret.getNode()
                        .getValue());
            }
            return true;
        } catch (EtcdException e) {
            SystemToolUtil.println("get failed. key=" + key);
            LOGGER.error("printKv failed", e);
            return e.getErrorCode() == EtcdErrorCode.KEY_NOT_FOUND;
        } finally {
            closeClient();
        }
    }

    /**
     * Prints each entry of the directory listing through println; KEY_NOT_FOUND counts as success,
     * and any other store error counts as failure.
     */
    private static boolean listKv(String[] args) {
        if (!checkArgsLength(args.length, PRINT_ARGS_LENGTH)) {
            return false;
        }
        String dir = args[ARGS_KEY_INDEX];
        try {
            List<EtcdNode> etcdNodes = etcdClient.listDir(dir);
            etcdNodes.forEach(SystemToolUtil::println);
            return true;
        } catch (EtcdException e) {
            SystemToolUtil.println("listKv failed. key="+ dir);
            LOGGER.error("listKv failed", e);
            return e.getErrorCode() == EtcdErrorCode.KEY_NOT_FOUND;
        } finally {
            closeClient();
        }
    }

    /**
     * Any store error here yields false, unlike the read handlers that accept KEY_NOT_FOUND.
     */
    private static boolean listMembers(String[] args) {
        if (!checkArgsLength(args.length, DEFAULT_OPT_ARGS_LENGTH)) {
            return false;
        }
        try {
            etcdClient.listMembers()
                    .getMembers()
                    .forEach(SystemToolUtil::println);
            return true;
        } catch (EtcdException e) {
            SystemToolUtil.println("listMembers failed.");
            LOGGER.error("listMembers failed", e);
            return false;
        } finally {
            closeClient();
        }
    }

    /**
     * There is no catch block, so an unchecked exception from version() reaches the caller after
     * the client is closed.
     */
    private static boolean version(String[] args) {
        if (!checkArgsLength(args.length, DEFAULT_OPT_ARGS_LENGTH)) {
            return false;
        }
        try {
            SystemToolUtil.println(etcdClient.version());
            return true;
        } finally {
            closeClient();
        }
    }

    /**
     * Walks the whole tree from the root "/" with EtcdNodeUtils.dfsAllNodes, which maps each node
     * to an integer. Each node is printed and logged, prefixed by spaceGenerator(value, four
     * spaces), in the map's iteration order.
     */
    private static boolean allNodes(String[] args) {
        if (!checkArgsLength(args.length, DEFAULT_OPT_ARGS_LENGTH)) {
            return false;
        }

        try {
            EtcdNode rootNode = etcdClient.get("/")
                    .getNode();
            Map<EtcdNode, Integer> etcdNodeIntegerMap = EtcdNodeUtils.dfsAllNodes(rootNode);
            // %n adds a line break inside the text and println adds another, so a blank line
            // follows the total.
            SystemToolUtil.println(String.format(Locale.ROOT, "total :[%s]%n", etcdNodeIntegerMap.size()));

            etcdNodeIntegerMap.forEach((key, value) -> {
                String singleLine = StringPureUtils.spaceGenerator(value, "    ") + EtcdNodeUtils
                        .toSingleString(key);
                SystemToolUtil.println(singleLine);
                LOGGER.info(singleLine);
            });
            return true;
        } catch (EtcdException e) {
            SystemToolUtil.println("list allNodes failed.");
            LOGGER.error("list allNodes failed", e);
            return e.getErrorCode() == EtcdErrorCode.KEY_NOT_FOUND;
        } finally {
            closeClient();
        }
    }

    /**
     * Collects the nodes that findAllToExpireNodes finds under the root "/", then prints their
     * count and each node.
     */
    private static boolean allTtls(String[] args) {
        if (!checkArgsLength(args.length, DEFAULT_OPT_ARGS_LENGTH)) {
            return false;
        }

        try {
            EtcdNode rootNode = etcdClient.get("/")
                    .getNode();
            List<EtcdNode> ttlNodes = EtcdNodeUtils.findAllToExpireNodes(rootNode);
            SystemToolUtil.println(String.format(Locale.ROOT, "total ttls :[%s]%n", ttlNodes.size()));
            ttlNodes.forEach(SystemToolUtil::println);
            return true;
        } catch (EtcdException e) {
            SystemToolUtil.println("list all ttl Nodes failed.");
            LOGGER.error("list all ttl Nodes failed", e);
            return e.getErrorCode() == EtcdErrorCode.KEY_NOT_FOUND;
        } finally {
            closeClient();
        }

    }

    /**
     * Gets the list from the client's expireNodes() instead of walking the tree from the root.
     */
    private static boolean expirationLog(String[] args) {
        if (!checkArgsLength(args.length, DEFAULT_OPT_ARGS_LENGTH)) {
            return false;
        }

        try {
            List<EtcdNode> expireNodes = etcdClient.expireNodes();
            SystemToolUtil.println(String.format(Locale.ROOT, "total expired nodes :[%s]%n", expireNodes.size()));
            expireNodes.forEach(SystemToolUtil::println);
            return true;
        } catch (EtcdException e) {
            SystemToolUtil.println("list all expired Nodes failed.");
            LOGGER.error("list all expired Nodes failed", e);
            return e.getErrorCode() == EtcdErrorCode.KEY_NOT_FOUND;
        } finally {
            closeClient();
        }

    }

    /**
     * The first parameter is the actual count and the second is the minimum, and a count equal to
     * the minimum passes. Example: --get with 3 args fails against 4 and prints "args length
     * should bigger than 4.".
     */
    private static boolean checkArgsLength(int args, int argsLength) {
        if (args < argsLength) {
            String errorMsg = String.format(Locale.ROOT, "args length should bigger than %s.", argsLength);
            SystemToolUtil.println(errorMsg);
            LOGGER.error(errorMsg);
            return false;
        }
        return true;
    }

}
