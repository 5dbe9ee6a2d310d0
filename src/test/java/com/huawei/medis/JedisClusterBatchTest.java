/*
 * Runs pipelined batches against a local three-master cluster on ports 7001 to 7003, seeded with
 * the first node only. One test spreads keys over all three masters and checks that replies come
 * back in call order, including the conditional set forms. The other moves a slot to another
 * master after the batch has mapped it, and checks that the command still lands on the new owner.
 */
package com.huawei.medis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.util.JedisClusterCRC16;

/**
 * A pipelined batch over the three masters of the .ci/run cluster returns the replies in call order.
 */
class JedisClusterBatchTest {
    @Test
    void pipelineOverThreeMasters() throws Exception {
        // keys whose slots fall in the three masters' ranges (0-5460, 5461-10922, 10923-16383)
        List<String> keys = new ArrayList<String>();
        // Tries numbered keys until one hashes into each master's range in turn. slot / 5461 picks
        // 0, 1 or 2, so slot 6000 gives 1. The loop ends once three keys are found.
        for (int i = 0, master = 0; master < 3; i++) {
            String key = "001:batch:" + i;
            if (JedisClusterCRC16.getSlot(key) / 5461 == master) {
                keys.add(key);
                master++;
            }
        }
        // Removes leftovers from earlier runs, deleting key i on port 7001 + i, the master it was
        // picked for.
        for (int i = 0; i < 3; i++) {
            try (Jedis master = new Jedis("127.0.0.1", 7001 + i)) {
                master.del(keys.get(i));
            }
        }
        Set<HostAndPort> nodes = new HashSet<HostAndPort>(Arrays.asList(new HostAndPort("127.0.0.1", 7001)));
        ClusterBatch batch = new JedisClusterBatch(nodes, 2000, new GenericObjectPoolConfig<Jedis>(), null)
                .getPipeline();
        List<Object> expected = new ArrayList<Object>();
        for (String key : keys) {
            batch.set(key, "41");
            batch.incr(key);
            batch.get(key);
            // SET answers OK, INCR of 41 gives 42 as a Long, and GET returns the string 42.
            expected.addAll(Arrays.asList("OK", 42L, "42"));
        }
        // NX on a key that now exists writes nothing and replies null. XX on an existing key
        // succeeds, and PX 60000 gives it a 60 second lifetime.
        batch.set(keys.get(0), "v", "NX");
        batch.set(keys.get(1), "v", "XX", "PX", 60000L);
        expected.addAll(Arrays.asList(null, "OK"));
        assertEquals(expected, batch.syncAndReturnAll());
        batch.close();
        // Port 7002 holds the second key, and a positive PTTL shows the expiry was applied.
        try (Jedis owner = new Jedis("127.0.0.1", 7002)) {
            assertEquals(true, owner.pttl(keys.get(1)) > 0, "PX from nxxx/expx/time");
        }
    }

    @Test
    void commandOnAMovedSlotIsRetriedOnTheNewOwner() throws Exception {
        String key = "001:batch:moved";
        // Appends counters until the key hashes into the first master's range, 0 to 5460.
        for (int i = 0; JedisClusterCRC16.getSlot(key) > 5460; i++) {
            key = "001:batch:moved" + i;
        }
        int slot = JedisClusterCRC16.getSlot(key);
        try (Jedis from = new Jedis("127.0.0.1", 7001); Jedis to = new Jedis("127.0.0.1", 7002);
            Jedis third = new Jedis("127.0.0.1", 7003)) {
            from.del(key);
            ClusterBatch batch = new JedisClusterBatch(
                new HashSet<HostAndPort>(Arrays.asList(new HostAndPort("127.0.0.1", 7001))), 2000,
                new GenericObjectPoolConfig<Jedis>(), null).getPipeline();
            // the slot moves to 7002 after the batch has mapped it to 7001: 7001 answers MOVED
            String fromId = from.clusterMyId();
            String toId = to.clusterMyId();
            // Every node is told the new owner so that all three agree, while the batch created
            // above still has the slot mapped to 7001.
            for (Jedis node : Arrays.asList(to, from, third)) {
                node.clusterSetSlotNode(slot, toId);
            }
            try {
                batch.set(key, "moved");
                assertEquals(Arrays.asList("OK"), batch.syncAndReturnAll());
                assertEquals("moved", to.get(key));
            } finally {
                batch.close();
                to.del(key);
                // Ownership is handed back so later runs see the original slot layout.
                for (Jedis node : Arrays.asList(from, to, third)) {
                    node.clusterSetSlotNode(slot, fromId);
                }
            }
        }
    }
}
