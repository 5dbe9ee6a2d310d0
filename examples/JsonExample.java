/*
 * Runs each 005_json operation on a small literal document and prints the result. No call depends
 * on the result of another.
 */
package examples;

import com.huawei.baize.resource.ResourcePath;
import com.huawei.baize.resource.json.JsonCompareOption;
import com.huawei.baize.resource.json.JsonCompareUtils;
import com.huawei.baize.resource.json.JsonMapperUtils;
import com.huawei.baize.resource.json.JsonMergeUtils;
import com.huawei.baize.resource.json.JsonModifyUtils;
import com.huawei.baize.resource.json.JsonSearchUtils;
import com.huawei.baize.resource.json.JsonSplitUtils;
import com.huawei.baize.resource.json.MergeOption;
import com.huawei.baize.resource.json.node.JsonObject;

/**
 * Example of 005_json: search by path, modify, merge, compare, split and the small DOM.
 */
public final class JsonExample {
    private JsonExample() {
    }

    public static void main(String[] args) throws Exception {
        // In doc, a.b is an array of two objects with c equal to 5 and 6. So a.b[0].c picks 5, and
        // a.b[*].c selects both values as Integer.
        String doc = "{\"a\":{\"b\":[{\"c\":5},{\"c\":6}]}}";
        System.out.println("a.b[0].c = " + JsonSearchUtils.getJsonStringByPath(doc, new ResourcePath("a.b[0].c")));
        System.out.println("a.b[*].c = " + JsonSearchUtils.getObjectsByPath(doc, new ResourcePath("a.b[*].c"), Integer.class));
        System.out.println("add a.k: " + JsonModifyUtils.addObjectNode(doc, new ResourcePath("a"), "k", "{\"x\":1}"));
        // Requests a recursive merge with distinct array entries. Here the arrays [1,2] and [2,3]
        // share the value 2, and a exists only in the first document.
        System.out.println("merge: " + JsonMergeUtils.merge("{\"a\":1,\"b\":{\"c\":[1,2]}}",
            "{\"b\":{\"c\":[2,3],\"d\":4}}", MergeOption.RECURSIVE, MergeOption.ARRAY_DISTINCT));
        // The same pair of documents is compared twice, differing only in the option. The arrays
        // hold the same values in opposite order.
        System.out.println("[1,2] equals [2,1] ignoring order: "
            + JsonCompareUtils.logicEquals("{\"a\":[1,2]}", "{\"a\":[2,1]}", JsonCompareOption.LENIENT)
            + ", in order: " + JsonCompareUtils.logicEquals("{\"a\":[1,2]}", "{\"a\":[2,1]}", JsonCompareOption.STRICT_ORDER));
        // Field f holds three elements, and the size argument is 2.
        System.out.println("split by 2: " + JsonSplitUtils.splitAndNoSign("{\"f\":[1,2,3]}", "f", 2));
        JsonObject obj = JsonMapperUtils.toJsonObject("{\"name\":\"baize\",\"size\":3,\"none\":null}");
        // none is present with a JSON null value, which isJsonNull tests. size is read as an int
        // before 1 is added, so 3 prints as 4.
        System.out.println("DOM: name=" + obj.getJsonNode("name").asString() + ", size+1=" + (obj.getJsonNode("size").asInt() + 1)
            + ", none is null: " + obj.getJsonNode("none").isJsonNull());
    }
}
