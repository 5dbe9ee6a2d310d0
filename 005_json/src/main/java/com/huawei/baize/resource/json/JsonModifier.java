/*
 * Edits a Jackson tree in place and writes it back to JSON text on request. Insert and update
 * operations first turn their argument into a Jackson node; an Object is written to text by
 * JsonParseUtils.toJsonString and read back. Every operation then resolves its target with
 * JsonInnerHelper.getJsonNodeByPath, checks that the target is an object or an array, and mutates
 * it. All public methods synchronize on the instance, so edits and getJsonText on one modifier run
 * one at a time, and getJsonText reflects every earlier edit.
 */
package com.huawei.baize.resource.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.huawei.baize.resource.ResourcePath;
import com.huawei.baize.resource.exception.BaizeResourceException;

/**
 * json修改器，提供修改功能
 */
public class JsonModifier {
    /**
     * Prefix of the error message; the offending path string from ResourcePath.getPath is
     * appended.
     */
    private static final String ILLEGAL_PATH = "illegal json path:";

    /**
     * The single tree that all operations change; the reference is never replaced, only its
     * contents.
     */
    private final JsonNode rootNode;

    /**
     * Used both to parse new content and to write rootNode out, so reading and writing share the
     * same mapper settings.
     */
    private final ObjectMapper mapper;

    /**
     * Package-private, so only code in this package can create a modifier and supply its tree and
     * mapper.
     */
    JsonModifier(JsonNode rootNode, ObjectMapper mapper) {
        this.rootNode = rootNode;
        this.mapper = mapper;
    }

    /**
     * 获取修改后的json文本
     *
     * @return json文本
     * @throws BaizeResourceException 转换json异常
     */
    public synchronized String getJsonText() throws BaizeResourceException {
        try {
            return mapper.writeValueAsString(rootNode);
        } catch (JsonProcessingException e) {
            throw new BaizeResourceException("parse json string error", e);
        }
    }

    /**
     * 增加对象节点，将对象通过key插入到对象
     *
     * @param path 指定节点路径
     * @param key 节点key
     * @param subJsonText json文本
     * @throws BaizeResourceException 逻辑异常
     */
    public synchronized void addObjectNode(ResourcePath path, String key, String subJsonText)
            throws BaizeResourceException {
        // The text is parsed before the path is resolved, so malformed JSON fails before any
        // change is made.
        JsonNode subNode = JsonInnerHelper.readTree(mapper, subJsonText);
        addObjectNode(rootNode, path, key, subNode);
    }

    /**
     * 增加对象节点，将对象通过key插入到对象
     *
     * @param path 指定节点路径
     * @param key 节点key
     * @param subObject json对象
     * @throws BaizeResourceException 逻辑异常
     */
    public synchronized void addObjectNode(ResourcePath path, String key, Object subObject)
            throws BaizeResourceException {
        JsonNode subNode = JsonInnerHelper.readTree(mapper, JsonParseUtils.toJsonString(subObject));
        addObjectNode(rootNode, path, key, subNode);
    }

    private void addObjectNode(JsonNode jsonNode, ResourcePath path, String key, JsonNode subNode)
            throws BaizeResourceException {
        JsonNode node = JsonInnerHelper.getJsonNodeByPath(jsonNode, path);
        // ObjectNode.set replaces an existing value under the same key, so adding to a key that is
        // already present overwrites it, just as updateObjectNode does.
        if (node.isObject()) {
            ((ObjectNode) node).set(key, subNode);
        } else {
            throw new BaizeResourceException(ILLEGAL_PATH + path.getPath());
        }
    }

    /**
     * 增加数组节点，将Object对象作为指定数组的元素插入
     *
     * @param path 指定节点路径
     * @param subObject json对象
     * @throws BaizeResourceException 逻辑异常
     */
    public synchronized void addArrayElement(ResourcePath path, Object subObject) throws BaizeResourceException {
        JsonNode subNode = JsonInnerHelper.readTree(mapper, JsonParseUtils.toJsonString(subObject));
        addArrayElement(rootNode, path, subNode);
    }

    /**
     * 增加数组节点，将json文本对象作为指定数组的元素插入
     *
     * @param path 指定节点路径
     * @param subJsonText json文本
     * @throws BaizeResourceException 逻辑异常
     */
    public synchronized void addArrayElement(ResourcePath path, String subJsonText) throws BaizeResourceException {
        JsonNode subNode = JsonInnerHelper.readTree(mapper, subJsonText);
        addArrayElement(rootNode, path, subNode);
    }

    private void addArrayElement(JsonNode jsonNode, ResourcePath path, JsonNode subNode)
            throws BaizeResourceException {
        JsonNode node = JsonInnerHelper.getJsonNodeByPath(jsonNode, path);
        // A target that is not an array, such as an object or a text value, is rejected with the
        // path in the message; otherwise the node is appended, e.g. adding 3 to [1,2] gives
        // [1,2,3].
        if (node instanceof ArrayNode) {
            ((ArrayNode) node).add(subNode);
        } else {
            throw new BaizeResourceException(ILLEGAL_PATH + path.getPath());
        }
    }

    /**
     * 删除json中的对象节点，删除指定key
     *
     * @param path 指定节点路径
     * @param key 节点key
     * @throws BaizeResourceException 逻辑异常
     */
    public synchronized void deleteObjectNode(ResourcePath path, String key) throws BaizeResourceException {
        // Removing a key that the object does not have leaves the object unchanged and raises no
        // error.
        JsonNode node = JsonInnerHelper.getJsonNodeByPath(rootNode, path);
        if (node instanceof ObjectNode) {
            ((ObjectNode) node).remove(key);
        } else {
            throw new BaizeResourceException(ILLEGAL_PATH + path.getPath());
        }
    }

    /**
     * 删除json中的数组元素节点，删除指定索引的节点
     *
     * @param path 指定节点路径
     * @param index 元素索引
     * @throws BaizeResourceException 逻辑异常
     */
    public synchronized void deleteArrayElement(ResourcePath path, int index) throws BaizeResourceException {
        JsonNode node = JsonInnerHelper.getJsonNodeByPath(rootNode, path);
        // ArrayNode.remove changes nothing and returns null when index is outside 0..size-1, so a
        // bad index is ignored silently; later elements shift down, e.g. removing index 0 from
        // [a,b] gives [b].
        if (node instanceof ArrayNode) {
            ((ArrayNode) node).remove(index);
        } else {
            throw new BaizeResourceException(ILLEGAL_PATH + path.getPath());
        }
    }

    /**
     * 修改json中的对象节点，更新指定key的node
     *
     * @param path 指定节点路径
     * @param key 节点key
     * @param subJsonText json文本
     * @throws BaizeResourceException 逻辑异常
     */
    public synchronized void updateObjectNode(ResourcePath path, String key, String subJsonText)
            throws BaizeResourceException {
        JsonNode subNode = JsonInnerHelper.readTree(mapper, subJsonText);
        updateObjectNode(rootNode, path, key, subNode);
    }

    /**
     * 修改json中的对象节点，更新指定key的node
     *
     * @param path 指定节点路径
     * @param key 节点key
     * @param subObject json对象
     * @throws BaizeResourceException 逻辑异常
     */
    public synchronized void updateObjectNode(ResourcePath path, String key, Object subObject)
            throws BaizeResourceException {
        JsonNode subNode = JsonInnerHelper.readTree(mapper, JsonParseUtils.toJsonString(subObject));
        updateObjectNode(rootNode, path, key, subNode);
    }

    /**
     * When the key is absent, set inserts it, so an update does not require the key to exist
     * beforehand.
     */
    private void updateObjectNode(JsonNode jsonNode, ResourcePath path, String key, JsonNode subNode)
            throws BaizeResourceException {
        JsonNode node = JsonInnerHelper.getJsonNodeByPath(jsonNode, path);
        if (node instanceof ObjectNode) {
            ((ObjectNode) node).set(key, subNode);
        } else {
            throw new BaizeResourceException(ILLEGAL_PATH + path.getPath());
        }
    }

    /**
     * 修改json中的数组元素节点
     *
     * @param path 指定节点路径
     * @param index 元素索引
     * @param subJsonText json文本
     * @throws BaizeResourceException 逻辑异常
     */
    public synchronized void updateArrayElement(ResourcePath path, int index, String subJsonText)
            throws BaizeResourceException {
        JsonNode subNode = JsonInnerHelper.readTree(mapper, subJsonText);
        updateArrayElement(rootNode, path, index, subNode);
    }

    /**
     * 修改json中的数组元素节点
     *
     * @param path 指定节点路径
     * @param index 元素索引
     * @param subObject json对象
     * @throws BaizeResourceException 逻辑异常
     */
    public synchronized void updateArrayElement(ResourcePath path, int index, Object subObject)
            throws BaizeResourceException {
        // Serializing and reparsing stores the object's JSON form, not a reference to it, so later
        // changes to subObject do not reach the tree.
        JsonNode subNode = JsonInnerHelper.readTree(mapper, JsonParseUtils.toJsonString(subObject));
        updateArrayElement(rootNode, path, index, subNode);
    }

    private void updateArrayElement(JsonNode jsonNode, ResourcePath path, int index, JsonNode subNode)
            throws BaizeResourceException {
        JsonNode node = JsonInnerHelper.getJsonNodeByPath(jsonNode, path);
        // ArrayNode.set replaces in place and throws IndexOutOfBoundsException for an index
        // outside 0..size-1, so it cannot append: on [a,b], set(1, x) gives [a,x] while set(2, x)
        // fails.
        if (node instanceof ArrayNode) {
            ((ArrayNode) node).set(index, subNode);
        } else {
            throw new BaizeResourceException(ILLEGAL_PATH + path.getPath());
        }
    }

}
