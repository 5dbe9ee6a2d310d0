package examples;

import com.huawei.baize.avauger.base.CaseFormat;
import com.huawei.baize.avauger.base.Joiner;
import com.huawei.baize.avauger.collect.Range;
import com.huawei.baize.avauger.collect.Sets;
import com.huawei.baize.avauger.graph.MutableNetwork;
import com.huawei.baize.avauger.graph.NetworkBuilder;
import com.huawei.baize.avauger.graph.ValueGraph;
import com.huawei.baize.avauger.graph.ValueGraphBuilder;
import com.huawei.baize.avauger.net.InetAddresses;
import com.huawei.baize.avauger.text.translator.Xml10Ignore;
import com.huawei.baize.avauger.util.CollectionUtils;
import com.huawei.baize.avauger.util.concurrent.RateLimiter;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * 003_avauger: rate limiter, graphs, IP parsing, collections and text helpers.
 */
public final class AvaugerExample {
    private AvaugerExample() {
    }

    public static void main(String[] args) {
        RateLimiter limiter = RateLimiter.create(2);
        System.out.println("rate limiter 2/s, tryAcquire(1s) x2 then tryAcquire(): "
            + limiter.tryAcquire(1, TimeUnit.SECONDS) + " " + limiter.tryAcquire(1, TimeUnit.SECONDS) + " "
            + limiter.tryAcquire());

        ValueGraph<String, Integer> roads = ValueGraphBuilder.<String, Integer>directed()
            .putEdgeValue("A", "B", 5).putEdgeValue("B", "C", 7).putEdgeValue("A", "C", 15).build();
        System.out.println("graph: successors(A)=" + roads.successors("A") + " predecessors(C)="
            + roads.predecessors("C") + " A->C=" + roads.getEdgeValue("A", "C"));
        MutableNetwork<String, String> links = NetworkBuilder.<String, String>directed()
            .allowsParallelLinks(true).buildMutable();
        links.addLink("A", "B", "fibre");
        links.addLink("A", "B", "copper");
        System.out.println("network: outLinks(A)=" + links.outLinks("A"));

        for (String ip : List.of("192.168.1.10", "2001:0db8::0001", "::ffff:10.1.2.3", "300.1.1.1")) {
            System.out.println("ip " + ip + ": " + (InetAddresses.isInetAddress(ip)
                ? InetAddresses.toAddrString(InetAddresses.forString(ip)) : "invalid"));
        }

        System.out.println("intersection([1,2,3,3],[3,3,4])=" + CollectionUtils.intersection(List.of(1, 2, 3, 3),
            List.of(3, 3, 4)) + " combinations({1,2,3},2)=" + Sets.combinations(Set.of(1, 2, 3), 2).size()
            + " [1..5) contains 5: " + Range.closedOpen(1, 5).contains(5));
        System.out.println("case: " + CaseFormat.LOWER_CAMEL.to(CaseFormat.LOWER_UNDERSCORE, "helloWorldFoo")
            + ", join: " + Joiner.on(", ").join(List.of("a", "b", "c"))
            + ", xml 1.0 clean: " + new Xml10Ignore().translate("ok\u0001\u0002!"));
    }
}
