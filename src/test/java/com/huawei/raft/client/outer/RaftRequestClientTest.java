/*
 * Drives the raft client against a single local server node started once for the class, with the
 * client configured under a separate loopback address. Startup waits on the version call before
 * any test runs. All tests share one store, so each uses its own key prefix. They cover set, get,
 * list and delete, ordered keys in directories with TTL expiry, compare-and-swap, persisted keys,
 * watches, and the Java serializer.
 */
package com.huawei.raft.client.outer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.raft.RaftTestEnv;
import com.huawei.raft.bean.etcdbean.EtcdNode;
import com.huawei.raft.bean.etcdbean.EtcdResult;
import com.huawei.raft.bean.etcdbean.exception.EtcdException;
import com.huawei.raft.bean.message.response.RaftResponse;
import com.huawei.raft.client.interfaces.WatchListener;
import com.huawei.raft.serialization.DRJavaSerializer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The IClient calls against a one-node raft server (RaftServerMain on 127.0.0.1), the client as 127.0.0.9.
 */
class RaftRequestClientTest {
    /**
     * Holds the server node and its files, and is closed after the client in stopServer.
     */
    private static RaftTestEnv env;

    private static RaftRequestClient client;

    @BeforeAll
    static void startServer() throws Throwable {
        env = new RaftTestEnv();
        env.startNode("127.0.0.1", "127.0.0.1");
        env.writeClientConf("127.0.0.9", "127.0.0.1");
        client = new RaftRequestClient();
        RaftTestEnv.await(60, () -> assertEquals("1.1", client.version()));
    }

    @AfterAll
    static void stopServer() throws Throwable {
        client.close();
        env.close();
    }

    @Test
    void setGetListDeleteAndMissingKey() throws Throwable {
        // A one-node server is expected to list exactly one member.
        assertEquals(1, client.listMembers().getMembers().size());
        client.set("/app/a", "1");
        client.set("/app/b", "2", 30);
        assertEquals("1", client.get("/app/a").getNode().getValue());
        // The 30 passed to set comes back as the node's TTL.
        assertEquals(Integer.valueOf(30), client.get("/app/b").getNode().getTtl());
        assertEquals(List.of("/app/a", "/app/b"),
            client.listDir("/app").stream().map(EtcdNode::getKey).sorted().collect(Collectors.toList()));
        // a delete answers the node it found: none
        assertNull(client.delete("/app/a").getNode());
        // Error code 100 is expected both for a deleted key and for a key that was never set.
        assertEquals(100, assertThrows(EtcdException.class, () -> client.get("/app/a")).getErrorCode());
        assertEquals(100, assertThrows(EtcdException.class, () -> client.get("/never/set")).getErrorCode());
    }

    @Test
    void dirsOrderKeysAndTtlExpiry() throws Throwable {
        client.createDir("/q");
        // The first key gets a TTL of 2 and the second none. Ordered keys compare in creation
        // order.
        EtcdResult first = client.createOrderKey("/q", "x", 2);
        EtcdResult second = client.createOrderKey("/q", "y");
        assertTrue(first.getNode().getKey().compareTo(second.getNode().getKey()) < 0);
        // Once the first key expires, only the second remains. The check is repeated through await
        // with a limit of 15.
        RaftTestEnv.await(15, () -> assertEquals(List.of(second.getNode().getKey()),
            client.listDir("/q").stream().map(EtcdNode::getKey).collect(Collectors.toList())));
        // The expired key is expected among the nodes the client reports as expired.
        assertTrue(client.expireNodes().stream().anyMatch(n -> n.getKey().equals(first.getNode().getKey())));
        client.deleteDir("/q", true);
        // A recursive delete removes the directory itself, so listing it then fails with code 100.
        assertEquals(100, assertThrows(EtcdException.class, () -> client.listDir("/q")).getErrorCode());
    }

    @Test
    void compareAndSwapAndPermKeys() throws Throwable {
        // With false, a second write to an existing key is refused. With true, the write replaces
        // the value.
        client.compareAndSwap("/cas", "1", false);
        assertThrows(EtcdException.class, () -> client.compareAndSwap("/cas", "2", false));
        client.compareAndSwap("/cas", "3", true);
        assertEquals("3", client.get("/cas").getNode().getValue());
        // The last argument marks the key persistent, and it is expected as a key=value line in
        // the node's persistkv.conf.
        client.set("/perm/k", "pv", null, true);
        assertTrue(Files.readAllLines(RaftTestEnv.nodeDir("127.0.0.1").resolve("conf/persistkv.conf"))
            .contains("/perm/k=pv"));
    }

    @Test
    void createDirAndPutKeepAnExistingDirsKeys() throws Throwable {
        client.set("/keep/a", "1");
        // Creating a directory that already exists keeps its keys. Setting a value on the
        // directory path is refused and leaves them untouched.
        client.createDir("/keep");
        assertEquals("1", client.get("/keep/a").getNode().getValue());
        assertThrows(EtcdException.class, () -> client.set("/keep", "x"));
        assertEquals("1", client.get("/keep/a").getNode().getValue());
    }

    @Test
    void permKeyCreatesAMissingPersistFile() throws Throwable {
        Path file = RaftTestEnv.nodeDir("127.0.0.1").resolve("conf/persistkv.conf");
        // Removes the file first to check that a persistent write creates it again.
        Files.deleteIfExists(file);
        client.set("/perm/created", "cv", null, true);
        assertTrue(Files.readAllLines(file).contains("/perm/created=cv"));
    }

    @Test
    void watchIsCompletedByAChangeAndADelete() throws Throwable {
        client.set("/w/k", "old");
        BlockingQueue<EtcdResult> changed = new LinkedBlockingQueue<>();
        client.watch("/w", true, new WatchListener() {
            @Override
            public void changed(EtcdResult result) {
                changed.add(result);
            }

            @Override
            public void onException(Throwable t) {
            }
        });
        // The pauses let the watch take effect before each change. poll waits up to 10 seconds and
        // yields null on timeout, which would then fail on getNode.
        Thread.sleep(1000);
        client.set("/w/k", "new");
        assertEquals("new", changed.poll(10, TimeUnit.SECONDS).getNode().getValue());
        Thread.sleep(1000);
        client.delete("/w/k");
        // The delete event carries the deleted key.
        assertEquals("/w/k", changed.poll(10, TimeUnit.SECONDS).getNode().getKey());
    }

    @Test
    void javaSerializerReadsBackOnlyMessages() {
        RaftResponse response = new RaftResponse(Boolean.TRUE, "ok");
        assertEquals("ok", ((RaftResponse) DRJavaSerializer.decodeObj(DRJavaSerializer.encodeObj(response)))
            .getResponseMsg());
        // A File encodes, but decoding gives null. Only message types such as RaftResponse are
        // expected to be read back.
        assertNull(DRJavaSerializer.decodeObj(DRJavaSerializer.encodeObj(new File("x"))));
    }
}
