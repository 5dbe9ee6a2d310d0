/*
 * Builds graphs and networks through their builders and checks adjacency, edge values and removal.
 * Directed value graphs refuse self-loops unless they are allowed. Undirected graphs treat an edge
 * the same from either end. Networks with parallel links keep every link between the same pair of
 * nodes. A builder without parallel links refuses a second link between the same pair.
 */
package com.huawei.baize.avauger.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

class GraphTest {
    @Test
    void directedValueGraph() {
        // Node 9 is added with no edges, so it is a node with empty successors.
        MutableValueGraph<Integer, String> graph = ValueGraphBuilder.<Integer, String>directed()
            .addNode(9).putEdgeValue(1, 2, "a").putEdgeValue(2, 3, "b").putEdgeValue(1, 3, "c").buildMutable();
        assertEquals(Set.of(1, 2, 3, 9), graph.nodes());
        assertEquals(3, graph.edges().size());
        assertEquals("a", graph.getEdgeValue(1, 2));
        // The graph is directed, so the 1→2 edge has no value when read as 2→1.
        assertNull(graph.getEdgeValue(2, 1));
        assertEquals(Set.of(2, 3), graph.successors(1));
        assertEquals(Set.of(1, 2), graph.predecessors(3));
        assertEquals(Set.of(), graph.successors(9));

        // Putting a value on an existing edge returns the previous value, and removing the edge
        // returns its last value.
        assertEquals("c", graph.putEdgeValue(1, 3, "c2"));
        assertEquals("c2", graph.removeEdge(1, 3));
        assertEquals(Set.of(2), graph.successors(1));
        // Removing node 2 also drops its edges 1→2 and 2→3. Since 1→3 was already removed, no
        // edges remain.
        assertTrue(graph.removeNode(2));
        assertEquals(Set.of(), graph.edges());
        assertEquals(Set.of(), graph.predecessors(3));
        // Self-loops are refused by default.
        assertThrows(IllegalArgumentException.class, () -> graph.putEdgeValue(1, 1, "loop"));
    }

    @Test
    void undirectedValueGraphWithSelfLoop() {
        ValueGraph<String, Integer> graph = ValueGraphBuilder.<String, Integer>undirected().allowsSelfLoops(true)
            .putEdgeValue("a", "b", 1).putEdgeValue("b", "c", 2).putEdgeValue("c", "c", 3).build();
        assertFalse(graph.isDirected());
        // In an undirected graph the a–b edge value can be read in either order.
        assertEquals(Integer.valueOf(1), graph.getEdgeValue("b", "a"));
        // For undirected graphs both successors and predecessors are all the neighbours.
        assertEquals(Set.of("a", "c"), graph.successors("b"));
        assertEquals(Set.of("a", "c"), graph.predecessors("b"));
        // The c–c self-loop makes c adjacent to itself.
        assertEquals(Set.of("b", "c"), graph.adjacentNodes("c"));
    }

    @Test
    void unvaluedMutableGraph() {
        MutableGraph<String> graph = GraphBuilder.<String>directed().addNode("x").buildMutable();
        // putEdge returns true only when the edge is new. An Edge for the same a,b pair adds
        // nothing and returns false.
        assertTrue(graph.putEdge("a", "b"));
        assertFalse(graph.putEdge(Edge.of("a", "b", true)));
        assertTrue(graph.putEdge("b", "c"));
        assertEquals(Set.of("a", "b", "c", "x"), graph.nodes());
        assertEquals(Set.of("a"), graph.predecessors("b"));
        assertTrue(graph.removeEdge("a", "b"));
        assertFalse(graph.removeEdge("a", "b"));
        assertEquals(Set.of(), graph.predecessors("b"));
        // An Edge built with false as its third argument is refused by this directed graph,
        // whereas one built with true was accepted above.
        assertThrows(IllegalArgumentException.class, () -> graph.putEdge(Edge.of("c", "d", false)));
    }

    @Test
    void networkWithParallelLinks() {
        MutableNetwork<String, String> network = NetworkBuilder.<String, String>directed()
            .allowsParallelLinks(true).buildMutable();
        network.addLink("a", "b", "l1");
        network.addLink("a", "b", "l2");
        network.addLink("b", "c", "l3");
        assertEquals(Set.of("l1", "l2", "l3"), network.links());
        assertEquals(Set.of("l1", "l2"), network.outLinks("a"));
        assertEquals(Set.of("l1", "l2"), network.inLinks("b"));
        // The relative edge of l2 starts at a, its source node.
        assertEquals("a", network.relativeEdge("l2").getNodeU());
        assertTrue(network.removeLink("l1"));
        assertEquals(Set.of("l2"), network.outLinks("a"));

        // undirected: b-a is the same pair as a-b, so every further link gets its own parallel number
        Network<String, Integer> undirected = NetworkBuilder.<String, Integer>undirected().allowsParallelLinks(true)
            .addLink("a", "b", 1).addLink("b", "a", 2).addLink("a", "b", 3).build();
        // All three links are kept, and each touches a.
        assertEquals(3, undirected.edges().size());
        assertEquals(Set.of(1, 2, 3), undirected.inLinks("a"));

        NetworkBuilder<String, Integer> single = NetworkBuilder.<String, Integer>directed().addLink("a", "b", 1);
        // This builder did not allow parallel links, so a second a→b link throws.
        assertThrows(IllegalArgumentException.class, () -> single.addLink("a", "b", 2));
    }
}
