/*
 * Starts three raft server processes through RaftTestEnv and drives them with RaftRequestClient.
 * The leader id is a static field of AbstractRaftClient, read and cleared by reflection so the
 * test can learn which node leads and force clients to look it up again. Steps run in order: write
 * until a leader exists, write a perm key through a follower, then kill the leader and write until
 * a new one serves.
 */
package com.huawei.raft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.raft.client.outer.AbstractRaftClient;
import com.huawei.raft.client.outer.RaftRequestClient;

import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A three-node raft cluster (RaftServerMain on 127.0.0.1/.2/.3, same ports) elects a leader, a follower
 * forwards writes to it, perm keys are persisted on every node, and a stopped leader is replaced.
 */
class RaftServerMainTest {
    private static final String[] MEMBERS = {"127.0.0.1", "127.0.0.2", "127.0.0.3"};

    /**
     * Shared by both hooks; close stops every process still running.
     */
    private static RaftTestEnv env;

    @BeforeAll
    static void startCluster() throws Throwable {
        env = new RaftTestEnv();
        for (String ip : MEMBERS) {
            env.startNode(ip, MEMBERS);
        }
    }

    @AfterAll
    static void stopCluster() throws Throwable {
        env.close();
    }

    private static String leaderId() throws ReflectiveOperationException {
        Field field = AbstractRaftClient.class.getDeclaredField("leaderId");
        field.setAccessible(true);
        // The null target works because the field is static.
        return (String) field.get(null);
    }

    private static void setLeaderId(String id) throws ReflectiveOperationException {
        Field field = AbstractRaftClient.class.getDeclaredField("leaderId");
        field.setAccessible(true);
        field.set(null, id);
    }

    @Test
    void clusterElectsForwardsPersistsAndReplacesItsLeader() throws Throwable {
        // The client's own address is not a member, so this client can reach all three nodes.
        env.writeClientConf("127.0.0.9", MEMBERS);
        RaftRequestClient client = new RaftRequestClient();
        // Retries for up to 60 seconds because an election takes time after the nodes start.
        RaftTestEnv.await(60, () -> client.set("/k", "v"));
        assertEquals(3, client.listMembers().getMembers().size());
        // For example, id "1" maps to MEMBERS[1].
        String leader = leaderId();
        // ids are the sorted member IPs' positions
        String leaderIp = MEMBERS[Integer.parseInt(leader)];

        // a client on the leader's address only reaches followers, which forward to the leader
        env.writeClientConf(leaderIp, MEMBERS);
        RaftRequestClient viaFollower = new RaftRequestClient();
        // Cleared so the new client cannot reuse the known leader and must go through a follower.
        setLeaderId(null);
        // The write with null and true must end up in every node's persistkv.conf, as checked
        // below.
        RaftTestEnv.await(20, () -> viaFollower.set("/perm/p", "pv", null, true));
        assertEquals("pv", client.get("/perm/p").getNode().getValue());
        for (String ip : MEMBERS) {
            // Each node writes its own file, so each one is polled for up to 10 seconds.
            RaftTestEnv.await(10, () -> assertTrue(Files.readAllLines(RaftTestEnv.nodeDir(ip)
                .resolve("conf/persistkv.conf")).contains("/perm/p=pv")));
        }

        // Forcibly killed; clearing the id next keeps the client from aiming at the dead node.
        env.stopNode(leaderIp);
        setLeaderId(null);
        RaftTestEnv.await(60, () -> client.set("/after", "failover"));
        assertNotEquals(leader, leaderId());
        // The first key is still readable after the failover, so it had been replicated before the
        // leader stopped.
        assertEquals("v", client.get("/k").getNode().getValue());
        assertEquals("failover", client.get("/after").getNode().getValue());
    }
}
