/*
 * Tests LinkedBufferQueue, built from a name, a bound and a batch size. Past the in-memory part,
 * elements are written as batch files named default*.dat under OldUtil.getTmpPath()/name. Polls
 * must return every element in insertion order and remove the files once read. clear must also
 * drop spilled data, and a batch that cannot be written must stay in memory.
 */
package com.huawei.bsp.as.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.bsp.as.util.OldUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class LinkedBufferQueueTest {
    @Test
    void spillsToDiskPastItsBoundAndReadsBackInOrder() throws Exception {
        LinkedBufferQueue<Integer> queue = new LinkedBufferQueue<>("q", 11, 3);
        for (int i = 0; i < 11; i++) {
            queue.offer(i);
        }
        // The queue holds its bound of 11, so the timed offer gives up and returns false.
        assertFalse(queue.offer(11, 30));
        File dir = new File(OldUtil.getTmpPath(), "q");
        // Eleven elements with batch size 3 leave two batch files on disk, and size still counts
        // every element.
        assertEquals(2, dir.list((d, n) -> n.startsWith("default") && n.endsWith(".dat")).length);
        assertEquals(11, queue.size());

        List<Integer> out = new ArrayList<>();
        // drainTo takes at most 2, here elements 0 and 1.
        assertEquals(2, queue.drainTo(out, 2));
        // Timed polls run until null, reading through memory and the spilled files.
        for (Integer e = queue.poll(50); e != null; e = queue.poll(50)) {
            out.add(e);
        }
        assertEquals(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10), out);
        // Every batch file is deleted once it has been read back.
        assertEquals(0, dir.list().length);
        assertNull(queue.poll());
    }

    @Test
    void clearForgetsTheSpilledFiles() {
        LinkedBufferQueue<Integer> queue = new LinkedBufferQueue<>("q-clear", 100, 3);
        for (int i = 0; i < 8; i++) {
            queue.offer(i);
        }
        // After clear, no spilled element comes back, and the queue works again for new offers.
        queue.clear();
        assertNull(queue.poll());
        queue.offer(42);
        assertEquals(42, queue.poll());
    }

    @Test
    void keepsABatchThatCannotBeWritten() {
        // java.lang.Object does not implement Serializable. The test expects six of these to be
        // accepted, a seventh refused, and all six returned in order.
        LinkedBufferQueue<Object> queue = new LinkedBufferQueue<>("q-unwritable", 100, 3);
        List<Object> in = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            Object o = new Object();
            in.add(o);
            assertTrue(queue.offer(o));
        }
        assertFalse(queue.offer(new Object()));
        List<Object> out = new ArrayList<>();
        for (Object e = queue.poll(); e != null; e = queue.poll()) {
            out.add(e);
        }
        assertEquals(in, out);
    }
}
