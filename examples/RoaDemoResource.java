/*
 * Serves an item store held in memory by each resource instance. A ConcurrentHashMap keyed by id
 * and an AtomicInteger that hands out ids are shared by the item handlers. Create and XML import
 * assign fresh ids from the counter. Replace, rename and delete first call getItem, so a missing
 * id ends in the same 404 ServiceException as a plain read. The other handlers show ROA features:
 * query defaults and bounds, plain-text and cacheable replies, and asynchronous replies through
 * AsyncResponse or a CompletionStage.
 */
package examples;

import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.RESTServiceDiscovery;
import com.huawei.bsp.roa.annotation.AddLinks;
import com.huawei.bsp.roa.annotation.Async;
import com.huawei.bsp.roa.annotation.Cacheable;
import com.huawei.bsp.roa.annotation.Consumes;
import com.huawei.bsp.roa.annotation.DEL;
import com.huawei.bsp.roa.annotation.DefaultValue;
import com.huawei.bsp.roa.annotation.GET;
import com.huawei.bsp.roa.annotation.LinkResource;
import com.huawei.bsp.roa.annotation.ObjectValidator;
import com.huawei.bsp.roa.annotation.PATCH;
import com.huawei.bsp.roa.annotation.POST;
import com.huawei.bsp.roa.annotation.PUT;
import com.huawei.bsp.roa.annotation.Path;
import com.huawei.bsp.roa.annotation.PathParam;
import com.huawei.bsp.roa.annotation.Produces;
import com.huawei.bsp.roa.annotation.QueryParam;
import com.huawei.bsp.roa.annotation.Target;
import com.huawei.bsp.roa.async.AsyncResponse;
import com.huawei.bsp.roa.common.HttpContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.validation.Valid;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * The example ROA resource that RoaLauncher serves under /rest/demo/v1: an in-memory item store.
 */
@Path("/demo/v1")
@Target("demo")
@Consumes({"application/json"})
@Produces({"application/json"})
public class RoaDemoResource {
    private final Map<Integer, Item> items = new ConcurrentHashMap<>();

    // The counter starts at 0 and incrementAndGet is used, so the first id is 1. Ids are never
    // handed out again after a delete.
    private final AtomicInteger ids = new AtomicInteger();

    @GET
    @Path("/hello")
    public Map<String, Object> hello(@QueryParam("name") @DefaultValue("world") String name,
        @QueryParam("count") @DefaultValue("1") @Min(1) @Max(10) int count) {
        // A TreeMap keeps its keys sorted, so the map iterates count before hello.
        Map<String, Object> result = new TreeMap<>();
        result.put("hello", name);
        result.put("count", count);
        return result;
    }

    @GET
    @Path("/items/{id}")
    @LinkResource(value = Item.class, rel = "item")
    public Item getItem(@PathParam("id") int id) throws ServiceException {
        Item item = items.get(id);
        // A missing id throws a ServiceException with id demo.not_found and HTTP code 404.
        // replace, rename and delete rely on this check.
        if (item == null) {
            throw new ServiceException("demo.not_found", 404);
        }
        return item;
    }

    @GET
    @Path("/items")
    @AddLinks
    public List<Item> listItems() {
        // Returns a copy of the values, so later store changes do not alter the returned list. The
        // order follows the hash map, not the id.
        return new ArrayList<>(items.values());
    }

    @POST
    @Path("/items")
    public Item createItem(HttpContext context, @Valid Item item) {
        // Any id in the body is overwritten with the next counter value.
        item.setId(ids.incrementAndGet());
        items.put(item.getId(), item);
        // Sets status 201 for the newly created item.
        context.setResponseStatus(201);
        return item;
    }

    @PUT
    @Path("/items/{id}")
    public Item replaceItem(@PathParam("id") int id, @Valid Item item) throws ServiceException {
        // Called only for its 404 check. The returned item is discarded and replaced by the body,
        // which gets the path id.
        getItem(id);
        item.setId(id);
        items.put(id, item);
        return item;
    }

    @PATCH
    @Path("/items/{id}")
    public Item renameItem(@PathParam("id") int id, Item patch) throws ServiceException {
        Item item = getItem(id);
        // Changes only the name, in place on the stored object. patch carries no @Valid, so a body
        // without a name stores null as the name.
        item.setName(patch.getName());
        return item;
    }

    @DEL
    @Path("/items/{id}")
    public String deleteItem(@PathParam("id") int id) throws ServiceException {
        getItem(id);
        items.remove(id);
        return "deleted " + id;
    }

    @POST
    @Path("/items/xml")
    @Consumes({"application/xml"})
    @Produces({"application/xml"})
    public List<Item> importItems(HttpContext context, List<Item> imported) {
        // Each imported item gets a new id in list order, replacing any id it carried. The same
        // list, now with ids, is the reply.
        for (Item item : imported) {
            item.setId(ids.incrementAndGet());
            items.put(item.getId(), item);
        }
        return imported;
    }

    @GET
    @Path("/text")
    @Produces({"text/plain"})
    public String text() {
        // Reports the item count at the moment of the call.
        return "items: " + items.size();
    }

    @GET
    @Path("/version")
    @Cacheable(maxAge = 60)
    public Map<String, String> version() {
        return Collections.singletonMap("version", "1.0");
    }

    @GET
    @Path("/async")
    @Async(5000)
    public void async(@QueryParam("name") String name, AsyncResponse response) {
        // The handler returns at once. The reply is sent when resume runs on a thread of the
        // common ForkJoinPool.
        CompletableFuture.runAsync(() -> response.resume(Collections.singletonMap("async", name)));
    }

    @GET
    @Path("/future")
    public CompletionStage<Map<String, String>> future(@QueryParam("name") String name) {
        // The returned stage completes with the map on the common ForkJoinPool.
        return CompletableFuture.supplyAsync(() -> Collections.singletonMap("future", name));
    }

    @GET
    @Path("/throttled")
    public Map<String, String> throttled(HttpContext context) throws ServiceException {
        return Collections.singletonMap("throttled", "passed");
    }

    /**
     * An item of the store, as JSON or (in collections) XML.
     */
    @XmlRootElement(name = "item")
    public static class Item {
        private int id;

        @NotBlank
        private String name;

        @ObjectValidator(depth = 1, size = 5)
        private List<String> tags;

        private RESTServiceDiscovery rest;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public List<String> getTags() {
            return tags;
        }

        public void setTags(List<String> tags) {
            this.tags = tags;
        }

        @XmlTransient
        public RESTServiceDiscovery getRest() {
            return rest;
        }

        public void setRest(RESTServiceDiscovery rest) {
            this.rest = rest;
        }
    }
}
