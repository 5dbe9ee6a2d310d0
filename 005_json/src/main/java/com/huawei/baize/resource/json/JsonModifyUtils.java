package com.huawei.baize.resource.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.huawei.baize.resource.ResourcePath;
import com.huawei.baize.resource.exception.BaizeResourceException;

/**
 向json中插入、删除、更新数据
 */
public final class JsonModifyUtils {

    /**
     * Prefix of the message for every edit whose path does not lead to a node of the needed kind;
     * the path text is appended as given. Each single-edit method below parses the whole text,
     * edits one node and writes the whole document again.
     */
    private static final String ILLEGAL_PATH = "illegal json path:";

    private JsonModifyUtils() {
    }

    /**
     生成JsonModifier对象
     用于一次性完成所有添加、修改、删除操作后一次性输出结果

     @param jsonText 目标json串
     @return {@link JsonModifier}
     @throws BaizeResourceException 读取json串异常
     */
    public static JsonModifier generateJsonModifier(String jsonText)
        throws BaizeResourceException {
        // The text is parsed once here and the tree handed over, so several edits need no parse in
        // between.
        JsonNode rootNode = JsonInnerHelper.readTree(MapperHolder.getMapper(), jsonText);
        return new JsonModifier(rootNode, MapperHolder.getMapper());
    }

    /**
     将子节点数据作为关联的JSON对象插入到目标json串中

     @param jsonText 目标json串
     @param path     目标json路径
     @param key      子节点数据归属的键名
     @param subJsonText  子json节点数据
     @return 修改后的结果json串
     @throws BaizeResourceException 插入操作失败异常
     */
    public static String addObjectNode(String jsonText, ResourcePath path, String key,
        String subJsonText)
        throws BaizeResourceException {
        // The sub-json is parsed before the target text, so a malformed sub-json is reported even
        // when the path would also fail.
        JsonNode subNode = JsonInnerHelper.readTree(MapperHolder.getMapper(), subJsonText);
        return addObjectNode(jsonText, path, key, subNode, MapperHolder.getMapper());
    }

    /**
     将子节点数据作为关联的JSON对象插入到目标json串中

     @param jsonText  目标json串
     @param path      目标json路径
     @param key       子节点数据归属的键名
     @param subObject 子节点
     @return 修改后的结果json串
     @throws BaizeResourceException 插入操作失败异常
     */
    public static String addObjectNode(String jsonText, ResourcePath path, String key,
        Object subObject)
        throws BaizeResourceException {
        // The object is written to JSON with the shared mapper and read back, so it is inserted as
        // the tree of its JSON form; a failing serialization surfaces as BaizeResourceException.
        JsonNode subNode =
            JsonInnerHelper.readTree(MapperHolder.getMapper(), JsonParseUtils.toJsonString(subObject));
        return addObjectNode(jsonText, path, key, subNode, MapperHolder.getMapper());
    }

    private static String addObjectNode(String jsonText, ResourcePath path, String key,
        JsonNode subNode, ObjectMapper mapper) throws BaizeResourceException {
        // 解析根节点
        JsonNode rootNode = JsonInnerHelper.getRootJsonNode(jsonText, mapper);
        // 读取path路径的数据
        JsonNode pathNode = JsonInnerHelper.getJsonNodeByPath(rootNode, path);

        // Only an object can take a keyed child. ObjectNode.set replaces any value already under
        // key, so this adds or overwrites.
        if (pathNode.isObject()) {
            ((ObjectNode) pathNode).set(key, subNode);
            // 格式化输出
            return JsonInnerHelper.parseJsonNodeToString(rootNode, mapper);
        }
        // Reached when the node at path is not an object, for example an array or a plain value.
        throw new BaizeResourceException(ILLEGAL_PATH + path.getPath());
    }

    /**
     将子对象作为数组数据追加到目标json串中

     @param jsonText 目标json串
     @param path     目标json路径
     @param subJsonText subjson
     @return 修改后的结果json串
     @throws BaizeResourceException 插入操作失败异常
     */
    public static String addArrayElement(String jsonText, ResourcePath path,
        String subJsonText) throws BaizeResourceException {
        JsonNode subNode = JsonInnerHelper.readTree(MapperHolder.getMapper(), subJsonText);
        return addArrayElement(jsonText, path, subNode, MapperHolder.getMapper());
    }

    /**
     将子对象作为数组数据追加到目标json串中

     @param jsonText  目标json串
     @param path      目标json路径
     @param subObject 子节点
     @return 修改后的结果json串
     @throws BaizeResourceException 插入操作失败异常
     */
    public static String addArrayElement(String jsonText, ResourcePath path,
        Object subObject) throws BaizeResourceException {
        // Same string round trip as the object overload of addObjectNode.
        JsonNode subNode =
            JsonInnerHelper.readTree(MapperHolder.getMapper(), JsonParseUtils.toJsonString(subObject));
        return addArrayElement(jsonText, path, subNode, MapperHolder.getMapper());
    }

    private static String addArrayElement(String jsonText, ResourcePath path,
        JsonNode subNode, ObjectMapper mapper) throws BaizeResourceException {
        // 解析根节点
        JsonNode rootNode = JsonInnerHelper.getRootJsonNode(jsonText, mapper);
        // 读取path路径的数据
        JsonNode pathNode = JsonInnerHelper.getJsonNodeByPath(rootNode, path);

        // Only an array can be appended to; the new element goes after the last one.
        if (pathNode instanceof ArrayNode) {
            ((ArrayNode) pathNode).add(subNode);
            // 格式化输出
            return JsonInnerHelper.parseJsonNodeToString(rootNode, mapper);
        }
        throw new BaizeResourceException(ILLEGAL_PATH + path.getPath());
    }

    /**
     从json串中删除指定key的对象节点

     @param jsonText 目标json串
     @param path     目标json路径
     @param key      指定key值
     @return 删除后的json串
     @throws BaizeResourceException 节点删除操作异常
     */
    public static String deleteObjectNode(String jsonText, ResourcePath path, String key)
        throws BaizeResourceException {
        JsonNode rootNode = JsonInnerHelper.getRootJsonNode(jsonText, MapperHolder.getMapper());
        // 读取path路径的数据
        JsonNode pathNode = JsonInnerHelper.getJsonNodeByPath(rootNode, path);
        // ObjectNode.remove on an absent key leaves the object unchanged, so deleting a missing
        // key still returns the text without error.
        if (pathNode instanceof ObjectNode) {
            ((ObjectNode) pathNode).remove(key);
            // 格式化输出
            return JsonInnerHelper.parseJsonNodeToString(rootNode, MapperHolder.getMapper());
        }
        throw new BaizeResourceException(ILLEGAL_PATH + path.getPath());
    }

    /**
     从json串中删除数组中指定位置的子节点

     @param jsonText 目标json串
     @param path     目标json路径
     @param nodeIdx  数组指定位置
     @return 删除后的json串
     @throws BaizeResourceException 节点删除操作异常
     */
    public static String deleteArrayElement(String jsonText, ResourcePath path, int nodeIdx)
        throws BaizeResourceException {
        JsonNode rootNode = JsonInnerHelper.getRootJsonNode(jsonText, MapperHolder.getMapper());
        // 读取path路径的数据
        JsonNode pathNode = JsonInnerHelper.getJsonNodeByPath(rootNode, path);
        // ArrayNode.remove returns null instead of throwing when nodeIdx is negative or not below
        // the size, so an out-of-range index yields the unchanged document.
        if (pathNode instanceof ArrayNode) {
            ((ArrayNode) pathNode).remove(nodeIdx);
            // 格式化输出
            return JsonInnerHelper.parseJsonNodeToString(rootNode, MapperHolder.getMapper());
        }
        throw new BaizeResourceException(ILLEGAL_PATH + path.getPath());
    }

    /**
     将目标json中指定key的对象节点更新为指定内容

     @param jsonText  数据源
     @param path      指定路径节点
     @param key       目标节点key值
     @param subJsonText 更新后的内容
     @return 更新后的json串
     @throws BaizeResourceException 节点更新操作异常
     */
    public static String updateObjectNode(String jsonText, ResourcePath path,
        String key, String subJsonText)
        throws BaizeResourceException {
        JsonNode subNode = JsonInnerHelper.readTree(MapperHolder.getMapper(), subJsonText);
        return updateObjectNode(jsonText, path, key, subNode, MapperHolder.getMapper());
    }

    /**
     将目标json中指定key的对象节点更新为指定内容

     @param jsonText  数据源
     @param path      指定路径节点
     @param key       目标节点key值
     @param subObject 更新后的内容
     @return 更新后的json串
     @throws BaizeResourceException 节点更新操作异常
     */
    public static String updateObjectNode(String jsonText, ResourcePath path,
        String key, Object subObject) throws BaizeResourceException {
        // Same string round trip as the object overload of addObjectNode.
        JsonNode subNode =
            JsonInnerHelper.readTree(MapperHolder.getMapper(), JsonParseUtils.toJsonString(subObject));
        return updateObjectNode(jsonText, path, key, subNode, MapperHolder.getMapper());
    }

    private static String updateObjectNode(String jsonText, ResourcePath path,
        String key, JsonNode subNode, ObjectMapper mapper)
        throws BaizeResourceException {
        JsonNode rootNode = JsonInnerHelper.getRootJsonNode(jsonText, mapper);
        // 读取path路径的数据
        JsonNode pathNode = JsonInnerHelper.getJsonNodeByPath(rootNode, path);
        // Same set call as addObjectNode, so updating a key that does not exist yet creates it.
        if (pathNode instanceof ObjectNode) {
            ((ObjectNode) pathNode).set(key, subNode);
            // 格式化输出
            return JsonInnerHelper.parseJsonNodeToString(rootNode, mapper);
        }
        throw new BaizeResourceException(ILLEGAL_PATH + path.getPath());
    }

    /**
     将目标json中指定下标的数组元素更新为指定内容

     @param jsonText  数据源
     @param path      指定目标路径
     @param nodeIdx   目标节点下标
     @param subJsonText 更新后的节点数据
     @return 更新后的json串
     @throws BaizeResourceException 节点更新操作异常
     */
    public static String updateArrayElement(String jsonText, ResourcePath path,
        int nodeIdx, String subJsonText)
        throws BaizeResourceException {
        JsonNode subNode = JsonInnerHelper.readTree(MapperHolder.getMapper(), subJsonText);
        return updateArrayElement(jsonText, path, nodeIdx, subNode, MapperHolder.getMapper());
    }

    /**
     将目标json中指定下标的数组元素更新为指定内容

     @param jsonText  数据源
     @param path      指定目标路径
     @param nodeIdx   目标节点下标
     @param subObject 更新后的节点数据
     @return 更新后的json串
     @throws BaizeResourceException 节点更新操作异常
     */
    public static String updateArrayElement(String jsonText, ResourcePath path,
        int nodeIdx, Object subObject) throws BaizeResourceException {
        // Same string round trip as the object overload of addObjectNode.
        JsonNode subNode =
            JsonInnerHelper.readTree(MapperHolder.getMapper(), JsonParseUtils.toJsonString(subObject));
        return updateArrayElement(jsonText, path, nodeIdx, subNode, MapperHolder.getMapper());
    }

    private static String updateArrayElement(String jsonText, ResourcePath path,
        int nodeIdx, JsonNode subNode, ObjectMapper mapper)
        throws BaizeResourceException {
        JsonNode rootNode = JsonInnerHelper.getRootJsonNode(jsonText, mapper);
        // 读取path路径的数据
        JsonNode pathNode = JsonInnerHelper.getJsonNodeByPath(rootNode, path);
        // ArrayNode.set replaces in place and throws IndexOutOfBoundsException when nodeIdx is
        // outside 0 to size-1; it never appends. Example: setting index 1 to 9 on [1,2,3] gives
        // [1,9,3].
        if (pathNode instanceof ArrayNode) {
            ((ArrayNode) pathNode).set(nodeIdx, subNode);
            // 格式化输出
            return JsonInnerHelper.parseJsonNodeToString(rootNode, mapper);
        }
        throw new BaizeResourceException(ILLEGAL_PATH + path.getPath());
    }
}
